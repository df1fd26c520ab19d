/*
 * Gives a task a name that is used as its key.
 */
package async.task;

public interface Keyed {
    /**
     * 返回一个任务的名
     */
    String getKey();
}
