/*
 * The listener that a task forwards its lifecycle events through; it has the observer's shape.
 */
package monitor.core.listener;

import monitor.core.observer.TaskObserver;

public interface TaskListener extends TaskObserver {
}
