/*
 * Runnable that also exposes a task name through getKey.
 */
package async.task;

public interface KeyedRunnable extends Keyed, Runnable {
    /**
     * 返回一个任务的名
     */
    @Override
    String getKey();
}
