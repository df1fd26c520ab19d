/*
 * What the registry holds for one task key: how long the key is held back, or that it must not
 * run at all.
 */
package monitor.core.record;

import java.util.concurrent.TimeUnit;

public class TaskRecord {
    private final String key;
    /**
     * System.nanoTime deadline until which the key is held back; ignored when forbidden.
     */
    private final long holdUntil;
    private final boolean forbidden;

    private TaskRecord(String key, long holdUntil, boolean forbidden) {
        this.key = key;
        this.holdUntil = holdUntil;
        this.forbidden = forbidden;
    }

    /**
     * A record that holds the key back for the given time from now.
     */
    public static TaskRecord hold(String key, long time, TimeUnit unit) {
        return new TaskRecord(key, System.nanoTime() + unit.toNanos(time), false);
    }

    /**
     * A record that says the key must not run at all.
     */
    public static TaskRecord forbid(String key) {
        return new TaskRecord(key, 0, true);
    }

    public String getKey() {
        return key;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    /**
     * Nanoseconds until the key may run again; zero or less once the hold is over.
     */
    public long remainingNanos() {
        return holdUntil - System.nanoTime();
    }

    public String getStatus() {
        return forbidden ? "forbidden" : remainingNanos() > 0 ? "held" : "free";
    }
}
