/*
 * Base for runnables that keep the Future bound through onBindFuture, so they can cancel or await
 * their own execution. Every method tolerates a missing future: cancel and isDone return false,
 * and waitToComplete returns at once.
 */
package async.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class FutureHolder implements FutureAware, Keyed, LoggableRunnable, Runnable {
    private Future future;

    public boolean cancel() {
        return null != future && !future.isDone() && future.cancel(false);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return null != future && !future.isDone() && future.cancel(mayInterruptIfRunning);
    }

    public boolean isDone() {
        return null != future && future.isDone();
    }

    @Override
    public boolean isLogging() {
        return true;
    }

    @Override
    public void onBindFuture(Future<?> future) {
        this.future = future;
    }

    public void waitToComplete() throws InterruptedException, ExecutionException {
        // Cancelled futures are skipped because get would throw CancellationException; otherwise
        // this blocks and rethrows task failures as ExecutionException.
        if (null != future && !future.isCancelled()) {
            future.get();
        }
    }

    public void waitToComplete(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (null != future && !future.isCancelled()) {
            future.get(timeout, unit);
        }
    }
}
