// Stand-in for Minecraft's ReentrantThreadExecutor (net.minecraft.util.thread.ReentrantThreadExecutor): the server's and
// the client's task queue. On its own thread and outside a task, a task runs at once; else it waits for the next tick.
package net.minecraft;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_4093 implements Executor {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread thread = Thread.currentThread();
    private int runningTasks;

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread && runningTasks == 0) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks, including those they queue, on the calling thread, which becomes the executor's own. */
    protected void runTasks() {
        // Unlike Minecraft, the owning thread is whichever thread last ran tasks.
        thread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runningTasks++;
            try {
                task.run();
            } finally {
                runningTasks--;
            }
        }
    }
}
