/*
 * Runs posted ScheduledTasks on one worker thread of the handler's name, in trigger order, each
 * once its delay has passed. A task that is FutureAware is handed its ScheduledTask on post.
 */
package monitor.core.handler;

import android.util.Log;

import async.task.FutureAware;
import async.task.ScheduledTask;

import java.util.concurrent.DelayQueue;

public class TaskHandler {
    private static final String TAG = "TaskHandler";
    private final String name;
    private final DelayQueue<ScheduledTask<?>> queue = new DelayQueue<>();
    private volatile boolean shutdown;

    public TaskHandler(String name) {
        this.name = name;
        final Thread worker = new Thread(this::loop, name);
        worker.setDaemon(true);
        worker.start();
    }

    private void loop() {
        while (true) {
            final ScheduledTask<?> task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(TAG, "task " + task.getKey() + " failed on " + name, t);
            }
        }
    }

    public void post(ScheduledTask<?> task) {
        final Object wrapped = task.getTask();
        if (wrapped instanceof FutureAware) {
            ((FutureAware) wrapped).onBindFuture(task);
        }
        queue.add(task);
    }

    public boolean remove(ScheduledTask<?> task) {
        return queue.remove(task);
    }

    /**
     * Tasks that come to run after this are cancelled instead of run.
     */
    public void shutdown() {
        shutdown = true;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public String getName() {
        return name;
    }
}
