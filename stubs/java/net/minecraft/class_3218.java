// Stand-in for Minecraft's ServerWorld (net.minecraft.server.world.ServerWorld): ticks its players and block entities,
// and reports changed positions to its chunk manager, which sends them to the clients.
package net.minecraft;

import java.util.ArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_3215 chunkManager = new class_3215();

    public class_3218(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public MinecraftServer method_8503() { return server; }

    public class_3215 method_14178() { return chunkManager; }

    @Override
    protected void onBlockChanged(class_2338 pos) {
        chunkManager.method_14128(pos);
    }

    /** One game tick: the players, then the block entities' tickers run. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        time++;
        for (class_1297 entity : new ArrayList<>(entities)) {
            if (entity instanceof class_3222 player) player.method_5773();
        }
        for (class_2586 blockEntity : new ArrayList<>(blockEntities.values())) {
            if (!(blockEntity.method_11010().method_26204() instanceof class_2343 provider)) continue;
            class_5558 ticker = provider.method_31645(this, blockEntity.method_11010(), blockEntity.method_11017());
            if (ticker != null) {
                ticker.tick(this, blockEntity.method_11016(), blockEntity.method_11010(), blockEntity);
            }
        }
    }
}
