/*
 * Wraps a ThreadPoolExecutor that has named non-daemon threads, a bounded queue and tasks that can
 * be cancelled before they start. A shared instance serves general background work, while
 * components such as the reachability checker create their own pools. Submitting a task already
 * marked cancelled does nothing, and submissions the pool rejects are printed and dropped rather
 * than thrown.
 */
package com.evsanor.pressreader.android.core;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static TaskExecutor sharedInstance;

    static {
        // Static initializers run in textual order, so CPU_COUNT above is already set here; with 4
        // processors, for example, the pool has 9 core and 17 maximum threads.
        sharedInstance = new TaskExecutor("PRCommon");
    }

    protected final String name;
    protected ThreadPoolExecutor executor;

    public TaskExecutor(String name) {
        this(name, CPU_COUNT * 2 + 1, CPU_COUNT * 4 + 1);
    }

    public static abstract class CancellableTask implements Runnable {
        /**
         * Cancelling only sets this flag; a task that is already running stops early only if its
         * run method checks isCancelled.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        public final String taskName;

        protected CancellableTask(String taskName) {
            this.taskName = taskName;
        }

        public void cancel() {
            cancelled.set(true);
        }

        public boolean isCancelled() {
            return cancelled.get();
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber;
        private final String namePrefix;

        public NamedThreadFactory(String name) {
            this.threadNumber = new AtomicInteger(1);

            namePrefix = name + "-thread-";
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, this.namePrefix + this.threadNumber.getAndIncrement());

            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }

            // 5 is Thread.NORM_PRIORITY, so every pool thread runs at normal priority whatever the
            // priority of the creating thread.
            if (thread.getPriority() != 5) {
                thread.setPriority(5);
            }

            return thread;
        }
    }

    public static TaskExecutor getShared() {
        return sharedInstance;
    }

    private ThreadPoolExecutor createExecutor(int cores, int threads) {
        // Threads beyond the core count are created only when the 128-slot queue is full, and they
        // end after 1 second idle.
        return new ThreadPoolExecutor(cores, threads, 1, TimeUnit.SECONDS, createQueue(), new NamedThreadFactory(this.name)) {
            @Override
            public void execute(Runnable task) {
                if (!(task instanceof CancellableTask) || !((CancellableTask) task).isCancelled()) {
                    super.execute(task);
                }
            }
        };
    }

    protected static LinkedBlockingQueue<Runnable> createQueue() {
        return new LinkedBlockingQueue<>(128);
    }

    public void execute(CancellableTask task) {
        try {
            this.executor.execute(task);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public void cancelTask(CancellableTask task) {
        if (task != null) {
            task.cancel();
            // remove succeeds only while the task is still queued; a task that is already running
            // continues.
            this.executor.remove(task);
        }
    }

    public void shutdown() {
        this.executor.shutdown();
    }

    public TaskExecutor(String name, int cores, int threads) {
        this.name = name;
        this.executor = createExecutor(cores, threads);
    }

    /**
     * The given pool is used as it is, so the skip for cancelled tasks from createExecutor does
     * not apply.
     */
    public TaskExecutor(String name, ThreadPoolExecutor executor) {
        this.name = name;
        this.executor = executor;
    }
}
