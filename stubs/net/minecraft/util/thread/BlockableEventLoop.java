/*
 * Stand-in for Minecraft's BlockableEventLoop, the base of the server and the client: execute
 * queues a task for the main thread, which the host drains with runAllTasks each tick.
 */
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BlockableEventLoop {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs every queued task; called on the main thread. A failing task does not stop the rest. */
    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try {
                r.run();
            } catch (RuntimeException e) {
                System.err.println("[X-SHIELD] task failed: " + e);
                e.printStackTrace();
            }
        }
    }
}
