/*
 * Runs background work (saves, hashing, mining analysis) on a small shared pool of daemon threads,
 * so neither the server thread nor a network thread waits on disk or CPU-heavy work. submit never
 * blocks: tasks queue without bound, and a task that throws is logged and counted without taking
 * its thread down. describe gives one status line for /clientaudit stats.
 */
package com.cysalin.clientaudit.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class WorkerPool {

    /**
     * Two threads: the work is mostly file writes and a few hash passes, and a game server needs
     * its cores for ticking, not for this.
     */
    private static final int THREADS = 2;

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
    private static final AtomicLong COMPLETED = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();

    /**
     * An unbounded queue is what makes submit non-blocking; the callers queue a handful of saves,
     * not a stream of work, so it cannot grow without bound in practice.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
            THREADS, THREADS, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "XShield-Worker-" + THREAD_NUMBER.incrementAndGet());
                // Daemon, so a task still queued at shutdown never keeps the JVM alive.
                t.setDaemon(true);
                return t;
            });

    static {
        // Idle threads exit after a minute, so a quiet server holds no threads for this pool.
        POOL.allowCoreThreadTimeOut(true);
    }

    private WorkerPool() {}

    /** Queues the task and returns at once. */
    public static void submit(Runnable task) {
        // execute rather than submit, so the exception reaches the wrapper below instead of
        // being hidden in a Future nobody reads.
        POOL.execute(() -> {
            try {
                task.run();
                COMPLETED.incrementAndGet();
            } catch (Throwable t) {
                FAILED.incrementAndGet();
                System.err.println("[X-SHIELD] Background task failed: " + t);
                t.printStackTrace();
            }
        });
    }

    /** One status line, e.g. "2/2 threads, 1 busy, 0 queued, 57 done, 0 failed". */
    public static String describe() {
        // The executor's own counts are estimates taken without a lock, which is fine for display.
        return POOL.getPoolSize() + "/" + THREADS + " threads, "
                + POOL.getActiveCount() + " busy, "
                + POOL.getQueue().size() + " queued, "
                + COMPLETED.get() + " done, "
                + FAILED.get() + " failed";
    }
}
