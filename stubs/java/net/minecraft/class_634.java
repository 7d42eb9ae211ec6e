// Stand-in for Minecraft's ClientPlayNetworkHandler (net.minecraft.client.network.ClientPlayNetworkHandler): applies what
// the server sends (blocks, block entity updates, opened screens) to the client.
package net.minecraft;

public class class_634 implements class_2602 {
    private final class_310 client;
    private final class_638 world;

    public class_634(class_310 client, class_638 world) {
        this.client = client;
        this.world = world;
    }

    public class_638 world() { return world; }

    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        world.method_8652(pos, state, 19);
    }

    @Override
    public void method_11094(class_2622 packet) {
        class_2586 blockEntity = world.method_8321(packet.method_11293());
        if (blockEntity != null && blockEntity.method_11017() == packet.method_11291() && !packet.method_11290().method_33133()) {
            blockEntity.method_58690(packet.method_11290(), class_5455.EMPTY);
        }
    }

    public void openHandledScreen(class_3917<?> type, int syncId, class_2561 title, Object openingData) {
        class_3929.method_17541(type, client, syncId, title, openingData);
    }

    /** The server handler's slots and cursor stack, as the game's inventory packet brings them to the open handler. */
    public void onInventory(class_1703 serverHandler) {
        class_1703 handler = client.field_1724.field_7512;
        if (handler.field_7763 != serverHandler.field_7763) return;
        for (int i = 0; i < handler.field_7761.size() && i < serverHandler.field_7761.size(); i++) {
            handler.field_7761.get(i).field_7871.method_5447(handler.field_7761.get(i).index(),
                    serverHandler.field_7761.get(i).method_7677().method_7972());
        }
        handler.method_34254(serverHandler.method_34255().method_7972());
    }

    /** The server closed the player's screen: the client player's own handler again, and no screen. */
    public void onCloseScreen() {
        client.field_1724.field_7512 = client.field_1724.field_7498;
        client.method_1507(null);
    }
}
