/*
 * The task registries that the library creates.
 */
package monitor.core.record;

import monitor.core.registry.TaskRegistry;

public final class Registries {
    /**
     * The registry that every ScheduledTask asks before it runs.
     */
    public static final TaskRegistry DEFAULT = new TaskRegistry();

    private Registries() {
    }
}
