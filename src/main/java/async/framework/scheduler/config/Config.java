/*
 * Scheduler configuration that a caller sets.
 */
package async.framework.scheduler.config;

import monitor.core.observer.TaskObserver;

public final class Config {
    /**
     * The observer that every task reports its lifecycle events to; null until a caller sets it.
     */
    public static volatile TaskObserver activeListener;

    private Config() {
    }
}
