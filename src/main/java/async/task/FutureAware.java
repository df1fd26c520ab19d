/*
 * Callback through which an object is handed its Future.
 */
package async.task;

import java.util.concurrent.Future;

public interface FutureAware {
    void onBindFuture(Future<?> future);
}
