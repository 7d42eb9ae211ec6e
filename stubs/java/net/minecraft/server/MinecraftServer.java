// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer): runs its tasks, ticks its world, keeps its operators;
// what the world marked for update is sent to the connected client's world.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2622;
import net.minecraft.class_3218;
import net.minecraft.class_4093;
import net.minecraft.class_634;

public class MinecraftServer extends class_4093 {
    private final class_3218 overworld = new class_3218(this);
    private final List<class_634> clients = new ArrayList<>();
    /** The game's operator list (ops.json): player UUID to permission level; a player not in it has level 0. */
    public final Map<UUID, Integer> operators = new HashMap<>();

    public class_3218 method_30002() { return overworld; }

    public void connect(class_634 client) { clients.add(client); }

    /** One server tick: queued tasks, the world, then the changed blocks and block entities sent to the clients. */
    public void tick() {
        runTasks();
        overworld.tick();
        // Sends every change to every client; Minecraft sends only to players tracking the chunk.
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
