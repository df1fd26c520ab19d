/*
 * Lifecycle states of a scheduled task.
 */
package async.framework.scheduler;

public enum TaskState {
    CREATED, WAITING, RUNNING, COMPLETE, ERROR, CANCEL, THROW
}
