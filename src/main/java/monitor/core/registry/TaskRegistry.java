/*
 * Holds task records by key and tells a task whether, and when, its key may run.
 */
package monitor.core.registry;

import monitor.core.record.TaskRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TaskRegistry {
    private final Map<String, TaskRecord> records = new ConcurrentHashMap<>();

    public void register(TaskRecord record) {
        records.put(record.getKey(), record);
    }

    public void clear(String key) {
        records.remove(key);
    }

    /**
     * The record for the key, or null when none is registered.
     */
    public TaskRecord findRecord(String key) {
        return records.get(key);
    }

    public boolean canRun(TaskRecord record) {
        return null == record || (!record.isForbidden() && record.remainingNanos() <= 0);
    }

    /**
     * Time until the record's key may run, in the given unit, or -1 when it must not run at all.
     */
    public long nextDelay(TaskRecord record, TimeUnit unit) {
        if (null == record) {
            return 0;
        }
        if (record.isForbidden()) {
            return -1;
        }
        return unit.convert(Math.max(0, record.remainingNanos()), TimeUnit.NANOSECONDS);
    }
}
