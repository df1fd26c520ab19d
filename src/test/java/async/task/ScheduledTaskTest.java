/*
 * Runs each job of ScheduledTask and FutureHolder through the library's own TaskHandler,
 * registry, tracer and settings, under Robolectric.
 */
package async.task;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import async.framework.scheduler.LooperGuard;
import async.framework.scheduler.SchedulerSettings;
import async.framework.scheduler.TaskState;
import async.framework.scheduler.config.Config;

import monitor.core.handler.TaskHandler;
import monitor.core.observer.TaskObserver;
import monitor.core.record.Registries;
import monitor.core.record.TaskRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a new instance, so recorder, runs and handler (whose constructor starts a daemon
 * thread named worker) are fresh every time, while Config.activeListener,
 * SchedulerSettings.looperPolicy and Registries.DEFAULT are static and shared across tests, which
 * is why tearDown puts them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTaskTest {
    private final Recorder recorder = new Recorder();
    /**
     * Synchronized because task bodies append from worker threads while the test thread reads;
     * each entry is "key on threadName".
     */
    private final List<String> runs = Collections.synchronizedList(new ArrayList<>());
    private final TaskHandler handler = new TaskHandler("worker");

    @Before
    public void setUp() {
        // Tasks posted after this report their lifecycle events to the recorder; a test that
        // clears it stops further events.
        Config.activeListener = recorder.observer;
    }

    @After
    public void tearDown() {
        Config.activeListener = null;
        // Restores the default so a test that switches to THROW or OFF does not leak its policy
        // into the next one.
        SchedulerSettings.looperPolicy = LooperGuard.Policy.RESET;
        // Only the keys registered by the registry test are cleared; a test that registers another
        // key must clear it here too.
        Registries.DEFAULT.clear("held");
        Registries.DEFAULT.clear("forbidden");
        // Queued tasks that come to run after this are cancelled instead of run; the daemon thread
        // stays blocked in take and does not hold the JVM open.
        handler.shutdown();
    }

    @Test
    public void readmeExampleRunsAndRunOnceCompletesOnWorker() throws Exception {
        // This local handler shadows the field, so tearDown does not shut it down; its thread is
        // also named worker, which the runs check below relies on.
        TaskHandler handler = new TaskHandler("worker");
        // The trigger is the current nanoTime, so the task is due at once; get then blocks until
        // the worker has produced "done".
        ScheduledTask<String> task = new ScheduledTask<>(() -> "done", System.nanoTime(), true);
        task.setHandler(handler);
        handler.post(task);
        String result = task.get();
        assertEquals("done", result);
        final Runnable unkeyed = () -> { };
        // A plain Runnable that is not a KeyedRunnable takes its class name as its key.
        assertEquals(unkeyed.getClass().getName(), new ScheduledTask<Void>(unkeyed, 0, false).getKey());

        // Every line of the README's java example must appear verbatim in this source, so the
        // statements above that post the done task must change together with the README.
        final String source = new String(Files.readAllBytes(Paths.get("src/test/java/async/task/ScheduledTaskTest.java")));
        final String readme = new String(Files.readAllBytes(Paths.get("README.md")));
        // The offset 7 is the length of the opening fence marker, so the example starts just after
        // it and ends before the last closing fence in the file.
        final String example = readme.substring(readme.indexOf("```java") + 7, readme.lastIndexOf("```"));
        // trim only strips the block's ends, so lines after the first keep their leading spaces
        // and must match this file's indentation exactly.
        for (String line : example.trim().split("\n")) {
            assertTrue(line, source.contains(line));
        }

        // The body moves Robolectric's clock forward by 50 ms; delay 0 and period 0 make it a
        // single run that is due at once.
        final ScheduledTask<Void> sleeper = post(handler, keyed("once", () -> ShadowSystemClock.advanceBy(Duration.ofMillis(50))), 0, 0);
        waitFor(() -> sleeper.getState() == TaskState.COMPLETE);
        assertEquals("once", sleeper.getKey());
        assertEquals(List.of("once on worker"), runs);
        // Robolectric's clock moves only when told, so the run takes 50 ms of its time.
        assertArrayEquals(new long[]{50, 50}, sleeper.getTimes());
    }

    @Test
    public void tasksRunByTriggerThenCreationOrder() throws Exception {
        // One shared now makes the two 200 ms triggers exactly equal, so their order is decided by
        // the tie-break alone.
        final long now = System.nanoTime();
        final ScheduledTask<Void> late = task(keyed("late", () -> { }), now + MILLISECONDS.toNanos(300), 0);
        final ScheduledTask<Void> first = task(keyed("first", () -> { }), now + MILLISECONDS.toNanos(200), 0);
        final ScheduledTask<Void> second = task(keyed("second", () -> { }), now + MILLISECONDS.toNanos(200), 0);
        final ScheduledTask<Void> early = task(keyed("early", () -> { }), now + MILLISECONDS.toNanos(100), 0);
        // Posting order differs from creation order: second is posted before first, yet first must
        // run before second, which shows ties break by creation and not by post.
        for (ScheduledTask<Void> task : List.of(late, second, early, first)) {
            task.setHandler(handler);
            handler.post(task);
        }
        // Waiting for late is enough because it has the latest trigger and so runs last.
        waitFor(() -> late.getState() == TaskState.COMPLETE);
        assertEquals(List.of("early on worker", "first on worker", "second on worker", "late on worker"), runs);
    }

    @Test
    public void periodicTasksRepostUntilCancelled() throws Exception {
        // Both start one period late: fixed rate catches up at once, fixed delay waits a period.
        final long period = MILLISECONDS.toNanos(10_000);
        // A positive period is fixed rate and a negative one is fixed delay; both triggers lie one
        // period in the past.
        final ScheduledTask<Void> rate = task(keyed("rate", () -> { }), System.nanoTime() - period, period);
        final ScheduledTask<Void> delay = task(keyed("delay", () -> { }), System.nanoTime() - period, -period);
        for (ScheduledTask<Void> task : List.of(rate, delay)) {
            task.setHandler(handler);
            handler.post(task);
        }
        // Each repost fires onCreate. Rate: created, runs, next trigger is old trigger plus
        // period, which is now, so it reposts and runs again, then reposts a period ahead, giving
        // 3 creates and 2 runs. Delay: created, runs, reposts a period after the run, giving 2
        // creates and 1 run.
        waitFor(() -> recorder.count("onCreate rate") == 3 && recorder.count("onCreate delay") == 2);
        assertEquals(2, Collections.frequency(runs, "rate on worker"));
        assertEquals(1, Collections.frequency(runs, "delay on worker"));
        // About 10 000 ms remain on the delay task's next run, so more than 9 000 is left when
        // this check runs.
        assertTrue(delay.getDelay(MILLISECONDS) > 9_000);
        assertTrue(rate.cancel(false) && delay.cancel(false));
        // Both are false because cancel has already taken the tasks off the queue.
        assertFalse(handler.remove(rate) || handler.remove(delay));
        assertEquals(TaskState.CANCEL, rate.getState());
    }

    @Test
    public void cancelledTaskLeavesQueueAndNeverRuns() throws Exception {
        // The 100 ms delay keeps the task queued while it is cancelled.
        final ScheduledTask<Void> task = post(handler, keyed("pending", () -> { }), 100, 0);
        assertTrue(task.cancel(false));
        // A second cancel of a task that is already cancelled returns false and fires no second
        // onCancel.
        assertFalse(task.cancel(false));
        assertEquals(TaskState.CANCEL, task.getState());
        assertEquals(1, recorder.count("onCancel pending"));
        assertFalse(handler.remove(task));
        // Sleeping past the 100 ms trigger shows the task never runs.
        Thread.sleep(200);
        assertTrue(runs.isEmpty());
    }

    @Test
    public void shutDownHandlerCancelsInsteadOfRunning() throws Exception {
        handler.shutdown();
        // The task is still queued after shutdown; the worker takes it and cancels it instead of
        // running it.
        final ScheduledTask<Void> task = post(handler, keyed("late", () -> { }), 0, 0);
        post(handler, keyed("after", () -> { }), 0, 0);
        // after is created later, so it is taken after late; once its onCancel has fired, late has
        // been handled too.
        waitFor(() -> recorder.count("onCancel after") == 1);
        assertTrue(task.isCancelled());
        assertEquals(TaskState.CANCEL, task.getState());
        assertEquals(0, recorder.count("onComplete late"));
        assertTrue(runs.isEmpty());
    }

    @Test
    public void registryHoldsKeyBackOrDropsIt() throws Exception {
        // The key is held back for 200 ms from registration.
        Registries.DEFAULT.register(TaskRecord.hold("held", 200, MILLISECONDS));
        Registries.DEFAULT.register(TaskRecord.forbid("forbidden"));
        final long posted = System.nanoTime();
        final ScheduledTask<Void> held = post(handler, keyed("held", () -> { }), 0, 0);
        final ScheduledTask<Void> forbidden = post(handler, keyed("forbidden", () -> { }), 0, 0);
        // A forbidden key ends in the THROW state rather than running.
        waitFor(() -> held.getState() == TaskState.COMPLETE && forbidden.getState() == TaskState.THROW);
        assertTrue(System.nanoTime() - posted >= MILLISECONDS.toNanos(200));
        // The held task reports onWait while WAITING before it starts running.
        assertTrue(recorder.events.indexOf("onWait held WAITING") < recorder.events.indexOf("onStart held RUNNING"));
        assertEquals(1, recorder.count("onDrop forbidden"));
        assertEquals(List.of("held on worker"), runs);
    }

    @Test
    public void failingTaskEndsInErrorAndHandlerGoesOn() throws Exception {
        final IllegalStateException failure = new IllegalStateException("broken");
        // The body throws before runs.add, so nothing is recorded for this key.
        final ScheduledTask<Void> failing = post(handler, keyed("failing", () -> { throw failure; }), 0, 0);
        final ScheduledTask<Void> next = post(handler, keyed("next", () -> { }), 0, 0);
        try {
            // get wraps the body's exception, the same instance, as the cause of an
            // ExecutionException.
            failing.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(failure, e.getCause());
        }
        // next still completes, showing the worker thread goes on after a failure.
        waitFor(() -> next.getState() == TaskState.COMPLETE);
        assertEquals(TaskState.ERROR, failing.getState());
        assertSame(failure, failing.getError());
        assertEquals(1, recorder.count("onError failing"));
        assertEquals(0, failing.getTimes()[1]);
        // Of the TaskTrace entries whose message names failing, reduce keeps the last, which
        // carries the thrown error.
        assertSame(failure, ShadowLog.getLogsForTag("TaskTrace").stream()
                .filter(item -> item.msg.contains("failing")).reduce((a, b) -> b).get().throwable);
    }

    @Test
    public void observerSeesOnlyLoggingTasks() throws Exception {
        final ScheduledTask<Void> logged = post(handler, keyed("logged", () -> { }), 0, 0);
        // quiet is built with logging false, so it must add none of the events counted below.
        final ScheduledTask<Void> quiet = postQuiet();
        waitFor(() -> logged.getState() == TaskState.COMPLETE && quiet.getState() == TaskState.COMPLETE);
        assertEquals(List.of("onCreate logged CREATED", "onStart logged RUNNING", "onComplete logged COMPLETE"), recorder.events);

        // With no listener set, even a logging task adds nothing, so the count stays at the three
        // events of logged.
        Config.activeListener = null;
        final ScheduledTask<Void> unobserved = post(handler, keyed("unobserved", () -> { }), 0, 0);
        waitFor(() -> unobserved.getState() == TaskState.COMPLETE);
        assertEquals(3, recorder.events.size());
    }

    @Test
    public void tracerLogsStatesOfLoggingTasks() throws Exception {
        final ScheduledTask<Void> task = post(handler, keyed("traced", () -> { }), 0, 0);
        final ScheduledTask<Void> quiet = postQuiet();
        waitFor(() -> task.getState() == TaskState.COMPLETE && quiet.getState() == TaskState.COMPLETE);
        final List<String> messages = new ArrayList<>();
        // Token 1 of each message is the state, since the trace writes "key#hash state …"; quiet,
        // which does not log, adds no entries.
        ShadowLog.getLogsForTag("TaskTrace").forEach(item -> messages.add(item.msg.split(" ")[1]));
        assertEquals(List.of("CREATED", "RUNNING", "COMPLETE"), messages);
    }

    @Test
    public void looperPreparedByTaskIsResetByDefault() throws Exception {
        // Looper::prepare serves as the body, leaving a Looper on the worker thread after the task
        // ends.
        post(handler, keyed("prepares", Looper::prepare), 0, 0);
        // Created after prepares with the same trigger, it runs next on the same thread and sees
        // no Looper, so the default RESET has detached it.
        final ScheduledTask<Boolean> next = post(handler, () -> Looper.myLooper() == null);
        assertTrue(next.get());
        assertTrue(ShadowLog.getLogsForTag("LooperGuard").get(0).msg.contains("prepares"));
    }

    @Test
    public void looperGuardThrowsAfterReportingOrDoesNothingWhenOff() throws Exception {
        SchedulerSettings.looperPolicy = LooperGuard.Policy.THROW;
        // Under THROW the error escapes the task's run, and the handler loop logs it under its own
        // tag with the task key in the message.
        final ScheduledTask<Void> throwing = post(handler, keyed("throwing", Looper::prepare), 0, 0);
        waitFor(() -> !ShadowLog.getLogsForTag("TaskHandler").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TaskHandler").get(0).throwable.getMessage().contains("throwing"));
        // The task still completes and reports onComplete, so the error is raised only after
        // completion.
        assertEquals(1, recorder.count("onComplete throwing"));
        assertEquals(TaskState.COMPLETE, throwing.getState());

        SchedulerSettings.looperPolicy = LooperGuard.Policy.OFF;
        // A fresh thread is needed: THROW does not reset, so the worker thread still holds the
        // earlier Looper and would hide what OFF does.
        final TaskHandler off = new TaskHandler("off");
        post(off, keyed("off", Looper::prepare), 0, 0);
        final ScheduledTask<Boolean> next = post(off, () -> Looper.myLooper() != null);
        assertTrue(next.get());
        // The one LooperGuard entry is the THROW report; OFF reports nothing.
        assertEquals(1, ShadowLog.getLogsForTag("LooperGuard").size());
    }

    @Test
    public void futureHolderAwaitsAndCancelsItsOwnRun() throws Exception {
        final Holder holder = new Holder("holder");
        // waitToComplete and cancel act on the ScheduledTask that runs the holder, given to it
        // when it is posted.
        post(handler, holder, 50, 0);
        holder.waitToComplete();
        assertTrue(holder.isDone());
        assertEquals(List.of("holder on worker"), runs);

        final Holder cancelled = new Holder("cancelled");
        final ScheduledTask<Void> task = post(handler, cancelled, 100, 0);
        assertTrue(cancelled.cancel());
        assertEquals(TaskState.CANCEL, task.getState());
        // Sleeping past the 100 ms trigger shows the cancelled holder never runs, leaving one
        // entry.
        Thread.sleep(200);
        assertEquals(1, runs.size());
    }

    private KeyedRunnable keyed(String key, Runnable body) {
        return new KeyedRunnable() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void run() {
                // The body runs before the entry is added, so a body that throws leaves no entry.
                body.run();
                runs.add(key + " on " + Thread.currentThread().getName());
            }
        };
    }

    /**
     * The delay is turned into an absolute nanoTime trigger; for example 100 ms gives now plus 100
     * 000 000 ns, and the handler is set before the task is posted.
     */
    private ScheduledTask<Void> post(TaskHandler handler, Runnable runnable, long delayMs, long period) {
        final ScheduledTask<Void> task = task(runnable, System.nanoTime() + MILLISECONDS.toNanos(delayMs), period);
        task.setHandler(handler);
        handler.post(task);
        return task;
    }

    private ScheduledTask<Void> postQuiet() {
        final ScheduledTask<Void> quiet = new ScheduledTask<>(keyed("quiet", () -> { }), System.nanoTime(), false);
        quiet.setHandler(handler);
        handler.post(quiet);
        return quiet;
    }

    /**
     * Builds a task with logging on, so it is traced and observed.
     */
    private static ScheduledTask<Void> task(Runnable runnable, long trigger, long period) {
        return new ScheduledTask<>(runnable, trigger, period, true);
    }

    /**
     * The Callable overload is due at once and lets a test read a value computed on the worker
     * thread.
     */
    private static ScheduledTask<Boolean> post(TaskHandler handler, Callable<Boolean> callable) {
        final ScheduledTask<Boolean> task = new ScheduledTask<>(callable, System.nanoTime(), true);
        task.setHandler(handler);
        handler.post(task);
        return task;
    }

    /**
     * Polls every 10 ms and fails with "timed out" once 5 000 ms of System.currentTimeMillis have
     * passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private final class Holder extends FutureHolder {
        private final String key;

        Holder(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public void run() {
            runs.add(key + " on " + Thread.currentThread().getName());
        }
    }

    /**
     * Records each observer event as "event key state".
     */
    private static final class Recorder {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Every TaskObserver method takes the task first, so args[0] is always the task; returning
         * null fits their void returns, and the state is read at callback time.
         */
        final TaskObserver observer = (TaskObserver) Proxy.newProxyInstance(TaskObserver.class.getClassLoader(),
                new Class<?>[]{TaskObserver.class}, (proxy, method, args) -> {
                    final ScheduledTask<?> task = (ScheduledTask<?>) args[0];
                    events.add(method.getName() + " " + task.getKey() + " " + task.getState());
                    return null;
                });

        /**
         * Adding a space to the prefix stops "onCreate rate" from also matching a key that only
         * begins with rate; the lock is held because streaming a synchronized list while worker
         * threads append needs it.
         */
        int count(String prefix) {
            synchronized (events) {
                return (int) events.stream().filter(event -> event.startsWith(prefix + " ")).count();
            }
        }
    }
}
