// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer): runs queued tasks and ticks its world;
// what the world marked for update is sent to the connected client's world.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2622;
import net.minecraft.class_3218;
import net.minecraft.class_634;

public class MinecraftServer implements Executor {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3218 overworld = new class_3218(this);
    private final List<class_634> clients = new ArrayList<>();
    private Thread thread = Thread.currentThread();
    private int runningTasks;

    @Override
    public void execute(Runnable task) {
        // As the game's executors: run at once on the own thread outside a task, else queue for the next tick
        if (Thread.currentThread() == thread && runningTasks == 0) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public class_3218 method_30002() { return overworld; }

    public void connect(class_634 client) { clients.add(client); }

    /** One server tick: queued tasks, the world, then the changed blocks and block entities sent to the clients. */
    public void tick() {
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
        overworld.tick();
        for (class_2338 pos : overworld.method_14178().takePending()) {
            class_2586 blockEntity = overworld.method_8321(pos);
            for (class_634 client : clients) {
                client.onBlockUpdate(pos, overworld.method_8320(pos));
                if (blockEntity != null && blockEntity.method_38235() instanceof class_2622 packet) {
                    packet.method_11054(client);
                }
            }
        }
    }
}
