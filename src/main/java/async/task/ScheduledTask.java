/*
 * Wraps a Runnable or Callable in a FutureTask that a TaskHandler queues by trigger time, and
 * tracks its state, timing and lifecycle events. A handler is attached through setHandler before
 * run. Run first asks the task registry whether this key may run now, and if not it reposts the
 * task with a recalculated trigger or drops it. A run measures wall, CPU and queue time, reports
 * each step to the active observer and the tracer, and reposts periodic tasks after advancing
 * their trigger. Errors caught during the run, including those from the Looper check, are rethrown
 * only after all reporting is done.
 */
package async.task;

import async.framework.scheduler.LooperGuard;
import async.framework.scheduler.SchedulerSettings;
import async.framework.scheduler.TaskState;
import async.framework.scheduler.TaskTrace;
import async.framework.scheduler.config.Config;

import monitor.core.handler.TaskHandler;
import monitor.core.listener.TaskListener;
import monitor.core.observer.TaskObserver;
import monitor.core.record.Registries;
import monitor.core.record.TaskRecord;
import monitor.core.reflect.ReflectUtils;
import monitor.core.registry.TaskRegistry;

import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 封装基础定时任务
 * 功能：
 * 1、状态管理，取消，完成
 * 2、监听器管理
 */
public class ScheduledTask<V> extends FutureTask<V> implements TaskFuture<V>, KeyedRunnable, Delayed, RunnableScheduledFuture<V> {

    /**
     * Forwards every lifecycle event to Config.activeListener, read afresh on each call so the
     * observer can be replaced or cleared at any time. The value is copied to a local so the null
     * check and the call see the same observer.
     */
    private static final TaskListener listener = new TaskListener() {
        @Override
        public void onCreate(ScheduledTask task) {
            final TaskObserver active = Config.activeListener;
            if (null != active) {
                active.onCreate(task);
            }
        }

        @Override
        public void onCancel(ScheduledTask task) {
            final TaskObserver active = Config.activeListener;
            if (null != active) {
                active.onCancel(task);
            }
        }

        @Override
        public void onStart(ScheduledTask task) {
            final TaskObserver active = Config.activeListener;
            if (null != active) {
                active.onStart(task);
            }
        }

        @Override
        public void onError(ScheduledTask task) {
            final TaskObserver active = Config.activeListener;
            if (null != active) {
                active.onError(task);
            }
        }

        @Override
        public void onDrop(ScheduledTask task) {
            final TaskObserver active = Config.activeListener;
            if (null != active) {
                active.onDrop(task);
            }
        }

        @Override
        public void onWait(ScheduledTask task) {
            final TaskObserver active = Config.activeListener;
            if (null != active) {
                active.onWait(task);
            }
        }

        @Override
        public void onComplete(ScheduledTask task, long cpu, long wall) {
            final TaskObserver active = Config.activeListener;
            if (null != active) {
                active.onComplete(task, cpu, wall);
            }
        }
    };
    /**
     * Shared counter that gives each task a unique, increasing sequence number, used to break ties
     * in compareTo.
     */
    private static final AtomicLong sIdSequence = new AtomicLong();
    private static final TaskRegistry registry = Registries.DEFAULT;
    /**
     * Captured once so cleanupLooper can skip its check on the main thread, which has its own
     * Looper.
     */
    private static final long mainThreadId = Looper.getMainLooper().getThread().getId();
    private Object task;
    /**
     * 执行这个task的handler
     */
    private TaskHandler handler;
    private boolean isLogging = true;
    // 任务状态
    private TaskState state = TaskState.CREATED;
    /**
     * Absolute deadline in System.nanoTime units; periodic runs and registry waits move it
     * forward.
     */
    private volatile long triggerTime;
    /**
     * A positive value means fixed-rate, a negative value means fixed-delay with its absolute
     * value as the delay, and zero means one-shot.
     */
    private final long period;
    private final long sequence = sIdSequence.getAndIncrement();
    /**
     * Filled lazily by getRecord from the registry, using the key.
     */
    private TaskRecord record;
    // 以下性能相关
    /**
     * 总耗时 = Queue + Wall<br/>
     * Queue = handler运行的任务时间中此task前面的task耗时<br/>
     * Wall = 本任务从开始到结束的实际运行时间<br/>
     * Cpu = Wall中消耗的cpu计算时间<br/>
     */
    protected long wallTimeMs = 0;
    /**
     * Set to the post time in setHandler, then in run to start time minus post time; for example,
     * posted at 1000 ms and started at 1250 ms gives 250.
     */
    protected long queueTimeMs = 0;
    protected long cpuTimeMs = 0;
    private String key;
    private final int taskHash;
    /**
     * Holds the task's exception or a Looper policy error until rethrowError raises it at the end
     * of run.
     */
    private Throwable error;

    public ScheduledTask(Runnable runnable, long triggerTime, long period, boolean isLogging) {
        super(runnable, null);
        // Set before getKey, so the key can be derived from the wrapped task while key is still
        // null.
        this.task = runnable;

        this.triggerTime = triggerTime;
        this.period = period;
        // key is still null here, so getKey computes it from the task's Keyed key or its class
        // name. It then stays fixed, even after done clears task.
        this.key = getKey();
        this.taskHash = runnable.hashCode();
        this.isLogging = isLogging;
        if (isLogging) {
            if (null != listener) listener.onCreate(this);
        }
        // Records the CREATED state with the remaining delay in nanoseconds; for example, a
        // trigger 5 ms ahead gives 5000000.
        TaskTrace.tracer.traceState(getKey(), taskHash, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    public ScheduledTask(Runnable runnable, long triggerTime, boolean isLogging) {
        super(runnable, null);
        this.task = runnable;
        this.triggerTime = triggerTime;
        this.period = 0;
        this.key = getKey();
        this.taskHash = runnable.hashCode();
        this.isLogging = isLogging;
        if (isLogging) {
            if (null != listener) listener.onCreate(this);
        }
        TaskTrace.tracer.traceState(getKey(), taskHash, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    public ScheduledTask(Callable<V> callable, long triggerTime, long period, boolean isLogging) {
        super(callable);
        this.task = callable;
        this.triggerTime = triggerTime;
        this.period = period;
        this.key = getKey();
        this.taskHash = callable.hashCode();
        this.isLogging = isLogging;
        if (isLogging) {
            if (null != listener) listener.onCreate(this);
        }
        TaskTrace.tracer.traceState(getKey(), taskHash, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    public ScheduledTask(Callable<V> callable, long triggerTime, boolean isLogging) {
        super(callable);
        this.task = callable;
        this.triggerTime = triggerTime;
        this.period = 0;
        this.key = getKey();
        this.taskHash = callable.hashCode();
        this.isLogging = isLogging;
        if (isLogging) {
            if (null != listener) listener.onCreate(this);
        }
        TaskTrace.tracer.traceState(getKey(), taskHash, getState(), triggerTime - System.nanoTime(), 0, "", isLogging);
    }

    /**
     * Turns a relative delay in nanoseconds into an absolute deadline; for example, delay 2000000
     * at nanoTime 10000000 gives 12000000.
     */
    private long deadlineFromDelay(final long delay) {
        // 延迟上限为 Long.MAX_VALUE >> 1，避免溢出
        return System.nanoTime() + (delay >= (Long.MAX_VALUE >> 1) ? (Long.MAX_VALUE >> 1) : delay);
    }

    /**
     * Detects a Looper that the task prepared on a worker thread: none existed before the run
     * (looper is null), but one exists now. It reports this, then either clears the Looper
     * ThreadLocal or records an error for rethrowError, depending on the policy.
     */
    private void cleanupLooper(final Looper looper) {
        final LooperGuard.Policy loopChecker = SchedulerSettings.looperPolicy;
        // 任务在非主线程上创建了 Looper
        if (loopChecker.isEnabled() && mainThreadId != Thread.currentThread().getId()
                && null != Looper.myLooper()
                && looper == null) {
            loopChecker.report(Thread.currentThread(), getKey());
            if (loopChecker.shouldReset()) {
                try {
                    // Setting the static Looper ThreadLocal to null detaches the Looper from this
                    // thread, so later tasks on the same thread start without it. A reflection
                    // failure is kept as the error.
                    final ThreadLocal<Looper> tLocal
                            = (ThreadLocal<Looper>) ReflectUtils.getStaticField(Looper.class, "sThreadLocal");
                    tLocal.set(null);
                } catch (Exception e) {
                    error = e;
                }
            } else if (loopChecker.shouldThrow()) {
                error = new RuntimeException("this task has prepared looper, is not " + getKey());
            }
        }
    }

    /**
     * Returns true only when a periodic run finished normally and its trigger was advanced, which
     * tells run to repost it. A shut-down handler cancels the task instead, and a one-shot run
     * returns false.
     */
    private boolean runTask() {
        final boolean isPeriodic = isPeriodic();
        if (!isHandlerActive(isPeriodic)) {
            cancel(false);
        } else if (!isPeriodic) {
            super.run();
        } else if (super.runAndReset()) {
            // 设置重复任务
            advancePeriod();
            return true;
        }
        return false;
    }

    // error应该最后被一次性抛出
    private void rethrowError() {
        // Unchecked throwables are rethrown as they are; checked ones are wrapped in Error, since
        // run cannot declare them.
        if (null != error) {
            if (error instanceof RuntimeException) {
                throw ((RuntimeException) error);
            }
            if (error instanceof Error) {
                throw ((Error) error);
            }
            throw new Error(error);
        }
    }

    public long[] getTimes() {
        // Before completion, or after an error, this returns two zeros instead of partial
        // measurements.
        if (state == TaskState.COMPLETE) {
            return new long[]{this.cpuTimeMs, this.wallTimeMs};
        } else {
            return new long[2];
        }
    }

    /**
     * Fixed-rate steps from the previous deadline, not from now; for example, triggerTime 1000
     * with period 100 becomes 1100 however late the run ended.
     */
    protected void advancePeriod() {
        if (period > 0)
            triggerTime += period;
        else {
            // Fixed-delay execution: the next trigger is measured from now.
            triggerTime = deadlineFromDelay(-period);
        }
    }

    public Throwable getError() {
        return error;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public int getTaskHash() {
        return taskHash;
    }

    public TaskRecord getRecord() {
        // A null lookup result is not cached, so the registry is asked again on the next call.
        if (null == record) {
            this.record = registry.findRecord(key);
        }
        return record;
    }

    /**
     * A false result makes run either wait with a new trigger or drop the task.
     */
    public boolean shouldRun() {
        return registry.canRun(getRecord());
    }

    @Override
    public boolean cancel(boolean mayInterrupt) {
        // FutureTask.cancel succeeds only for a task not yet completed or cancelled, so the events
        // and the handler removal happen at most once.
        if (super.cancel(mayInterrupt)) {
            state = TaskState.CANCEL;
            if (isLogging) {
                if (null != listener) listener.onCancel(this);
            }
            TaskTrace.tracer.traceState(getKey(), taskHash, getState(), 0, 0, "", isLogging);
            if (null != handler) handler.remove(this);
            return true;
        }
        return false;
    }

    @Override
    protected void done() {
        // Releases the wrapped task once it has finished; getKey keeps working from the cached
        // key.
        super.done();
        task = null;
    }

    public TaskHandler getHandler() {
        return handler;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // A task collected while still pending is cancelled, so observers see it end and the
        // handler removes it.
        if (state == TaskState.CREATED || state == TaskState.WAITING)
            cancel(false);
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Turns negative once the deadline has passed.
        return unit.convert(triggerTime - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public String getKey() {
        if (null != key) {
            return key;
        }
        return task instanceof Keyed ? ((Keyed) task).getKey() : task.getClass().getName();
    }

    @Override
    public boolean isPeriodic() {
        // Negative periods count as periodic too, since they mean fixed-delay repetition.
        return period != 0L;
    }

    /**
     * Asks the registry how long this record must wait. A negative answer means it cannot be
     * rescheduled, so this returns false and run drops the task.
     */
    public boolean recalculateTrigger() {
        final long nextDelay = registry.nextDelay(getRecord(), TimeUnit.NANOSECONDS);
        if (nextDelay >= 0) {
            triggerTime = System.nanoTime() + nextDelay;
            return true;
        }
        return false;
    }

    public TaskRegistry getRegistry() {
        return registry;
    }

    boolean isHandlerActive(boolean isPeriodic) {
        return !handler.isShutdown();
    }

    /**
     * Must be called before run, which uses handler for posting, names and shutdown checks. It
     * also stamps the post time used for queue time.
     */
    public void setHandler(TaskHandler handler) {
        this.handler = handler;
        queueTimeMs = SystemClock.uptimeMillis();
    }

    @Override
    public void run() {
        // Cancelled tasks return silently, without any events.
        if (isCancelled())
            return;
        if (!shouldRun()) {
            // A waiting task is reposted with its new trigger, and its timing fields stay
            // untouched.
            if (recalculateTrigger()) {
                setState(TaskState.WAITING);
                handler.post(this);
                // 添加日志标记
                if (isLogging)
                    if (null != listener) listener.onWait(this);
                TaskTrace.tracer.traceWaiting(getKey(), taskHash, getRecord().getStatus(), triggerTime - System.nanoTime(), getHandler().getName());
            } else {
                // THROW marks a task dropped without running; it is not reposted.
                state = TaskState.THROW;
                if (isLogging)
                    if (null != listener) listener.onDrop(this);
                TaskTrace.tracer.traceState(getKey(), taskHash, getState(), 0, 0, getHandler().getName(), isLogging);
            }
            return;
        }
        // wallTimeMs and cpuTimeMs hold start stamps until the finally block turns them into
        // durations; for example, a start of 5000 and an end of 5120 give a wall time of 120 ms.
        this.wallTimeMs = SystemClock.uptimeMillis();
        this.queueTimeMs = this.wallTimeMs - this.queueTimeMs;
        this.cpuTimeMs = SystemClock.currentThreadTimeMillis();
        state = TaskState.RUNNING;
        TaskTrace.tracer.traceState(getKey(), taskHash, getState(), this.wallTimeMs, this.cpuTimeMs, getHandler().getName(), isLogging);
        if (isLogging)
            if (null != listener) listener.onStart(this);
        boolean isRepeat = false;
        // The Looper present before the run, so cleanupLooper can tell whether the task created
        // one.
        final Looper looper = Looper.myLooper();
        // When the task throws, FutureTask captures the exception and calls setException, which
        // sets ERROR instead of letting it propagate here.
        try {
            // 运行任务
            isRepeat = runTask();
        } finally {
            this.wallTimeMs = SystemClock.uptimeMillis() - this.wallTimeMs;
            this.cpuTimeMs = SystemClock.currentThreadTimeMillis() - this.cpuTimeMs;
            // 出错时保留ERROR状态, 取消时保留CANCEL状态
            if (state != TaskState.ERROR && state != TaskState.CANCEL) {
                state = TaskState.COMPLETE;
            }

            // Only ERROR, CANCEL and COMPLETE can be seen here: an ERROR set by setException and a
            // CANCEL set by cancel survive, and any other state has just become COMPLETE. CANCEL
            // was already reported by cancel.
            if (null != listener) {
                switch (state) {
                    case ERROR:
                        if (isLogging)
                            listener.onError(this);
                        TaskTrace.tracer.traceError(getKey(), taskHash, getError());
                        break;
                    case COMPLETE:
                        if (isLogging)
                            listener.onComplete(this, this.cpuTimeMs, this.wallTimeMs);
                        TaskTrace.tracer.traceState(getKey(), taskHash, getState(), this.wallTimeMs, this.cpuTimeMs, getHandler().getName(), isLogging);
                        break;
                }
            }
            // 如果是重复的任务,需要重新添加到handler
            if (isRepeat) {
                // Periodic tasks announce a fresh creation and go back into the handler queue with
                // the trigger that runTask advanced.
                if (isLogging)
                    if (null != listener) listener.onCreate(this);
                handler.post(this);
            }
            // Runs after the repost and the reporting, so a Looper error still surfaces last,
            // through rethrowError.
            cleanupLooper(looper);

            rethrowError();
        }
    }

    @Override
    protected void setException(Throwable t) {
        super.setException(t);
        // Records ERROR so the finally block in run keeps it and reports onError instead of
        // onComplete.
        state = TaskState.ERROR;
        error = t;
    }

    public Object getTask() {
        return task;
    }

    public TaskState getState() {
        return state;
    }

    @Override
    public int compareTo(Delayed o) {
        if (o == this) // compare zero ONLY if same object
            return 0;
        if (o instanceof ScheduledTask) {
            ScheduledTask<?> x = (ScheduledTask<?>) o;
            // The earlier deadline sorts first, and equal deadlines fall back to creation order,
            // so two distinct tasks never compare equal; for example, both at 500 with sequences 3
            // and 7 put sequence 3 first.
            long diff = triggerTime - x.triggerTime;
            if (diff < 0)
                return -1;
            else if (diff > 0)
                return 1;
            else if (sequence < x.sequence)
                return -1;
            else
                return 1;
        }
        // Other Delayed types are compared by remaining delay and may compare equal.
        long diff = getDelay(TimeUnit.NANOSECONDS) - o.getDelay(TimeUnit.NANOSECONDS);
        return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
    }
}
