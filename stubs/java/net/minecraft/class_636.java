// Stand-in for Minecraft's ClientPlayerInteractionManager (net.minecraft.client.network.ClientPlayerInteractionManager):
// the client player's use, attack and slot clicks, done on the client's world and then sent to the server.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.MinecraftServer;

public class class_636 {
    private final class_310 client;
    /** The server side of the connection: the server and the client player's server counterpart. */
    private MinecraftServer server;
    private class_3222 serverPlayer;

    public class_636(class_310 client) {
        this.client = client;
    }

    public void connect(MinecraftServer server, class_3222 serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
    }

    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        class_1269 result = class_3225.useOnBlock(player, client.field_1687, player.method_5998(hand), hand, hit);
        server.execute(() -> serverPlayer.field_13974.method_14262(serverPlayer, serverPlayer.method_37908(),
                serverPlayer.method_5998(hand), hand, hit));
        return result;
    }

    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        class_1269 result = UseEntityCallback.EVENT.invoker().interact(player, client.field_1687, hand, entity, new class_3966(entity));
        if (result != class_1269.field_5811) return result;
        server.execute(() -> entity.method_5688(serverPlayer, hand));
        return class_1269.field_5811;
    }

    /** Mining a block for a tick: the hit particles, as the game spawns them. */
    public boolean method_2902(class_2338 pos, class_2350 direction) {
        client.field_1713.method_3054(pos, direction);
        return true;
    }

    /** Breaking a block: the break particles on the client, then the block broken on the server. */
    public boolean method_2899(class_2338 pos) {
        client.field_1713.method_3046(pos, client.field_1687.method_8320(pos));
        server.execute(() -> serverPlayer.field_13974.method_14266(pos));
        return true;
    }

    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        server.execute(() -> {
            class_1703 handler = serverPlayer.field_7512;
            if (handler.field_7763 != syncId) return;
            handler.method_7593(slotId, button, actionType, serverPlayer);
            client.method_1562().onInventory(handler);
        });
    }

    public void closeHandledScreen() {
        client.field_1724.field_7512 = client.field_1724.field_7498;
        server.execute(serverPlayer::method_7346);
    }
}
