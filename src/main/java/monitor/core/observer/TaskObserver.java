/*
 * Lifecycle events of a scheduled task, implemented by a caller that wants to watch tasks.
 */
package monitor.core.observer;

import async.task.ScheduledTask;

public interface TaskObserver {
    void onCreate(ScheduledTask task);

    void onCancel(ScheduledTask task);

    void onStart(ScheduledTask task);

    void onError(ScheduledTask task);

    void onDrop(ScheduledTask task);

    void onWait(ScheduledTask task);

    void onComplete(ScheduledTask task, long cpu, long wall);
}
