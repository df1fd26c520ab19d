/*
 * Records the states, waits and errors of scheduled tasks to the Android log.
 */
package async.framework.scheduler;

import android.util.Log;

public class TaskTrace {
    private static final String TAG = "TaskTrace";
    public static final TaskTrace tracer = new TaskTrace();

    /**
     * The meaning of first and second depends on the state: the remaining delay in nanoseconds
     * when CREATED, the start stamps in milliseconds when RUNNING, the wall and CPU time when
     * COMPLETE.
     */
    public void traceState(String key, int hash, TaskState state, long first, long second, String handlerName, boolean isLogging) {
        if (isLogging) {
            Log.i(TAG, key + "#" + hash + " " + state + " " + first + " " + second + " " + handlerName);
        }
    }

    public void traceWaiting(String key, int hash, Object status, long delayNanos, String handlerName) {
        Log.i(TAG, key + "#" + hash + " " + TaskState.WAITING + " " + status + " " + delayNanos + " " + handlerName);
    }

    public void traceError(String key, int hash, Throwable error) {
        Log.e(TAG, key + "#" + hash + " " + TaskState.ERROR, error);
    }
}
