/*
 * Scheduler settings that a caller can change.
 */
package async.framework.scheduler;

public final class SchedulerSettings {
    /**
     * What a task does when it leaves a Looper prepared on a worker thread; resets it by default.
     */
    public static volatile LooperGuard.Policy looperPolicy = LooperGuard.Policy.RESET;

    private SchedulerSettings() {
    }
}
