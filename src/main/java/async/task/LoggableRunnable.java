/*
 * Keyed runnable that tells whether its runs should be logged.
 */
package async.task;

public interface LoggableRunnable extends KeyedRunnable {
    /**
     * 是否需要记录
     */
    boolean isLogging();
}
