/*
 * Marks futures of scheduled tasks, adding nothing to Future itself.
 */
package async.task;

import java.util.concurrent.Future;

public interface TaskFuture<V> extends Future<V> {
}
