/*
 * Guards worker threads against tasks that prepare a Looper on them.
 */
package async.framework.scheduler;

import android.util.Log;

public final class LooperGuard {
    private static final String TAG = "LooperGuard";

    private LooperGuard() {
    }

    public enum Policy {
        /** Nothing is checked. */
        OFF(false, false, false),
        /** The Looper is reported and left in place. */
        REPORT(true, false, false),
        /** The Looper is reported and detached from the thread. */
        RESET(true, true, false),
        /** The Looper is reported and the run raises an error. */
        THROW(true, false, true);

        private final boolean enabled;
        private final boolean reset;
        private final boolean raise;

        Policy(boolean enabled, boolean reset, boolean raise) {
            this.enabled = enabled;
            this.reset = reset;
            this.raise = raise;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void report(Thread thread, String key) {
            Log.w(TAG, "task " + key + " prepared a Looper on thread " + thread.getName());
        }

        public boolean shouldReset() {
            return reset;
        }

        public boolean shouldThrow() {
            return raise;
        }
    }
}
