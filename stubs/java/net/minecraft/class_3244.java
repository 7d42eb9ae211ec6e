// Stand-in for Minecraft's ServerPlayNetworkHandler (net.minecraft.server.network.ServerPlayNetworkHandler): a player's connection.
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;
    /** The client at the other end of the connection. */
    public final class_634 client;

    public class_3244(class_3222 player, class_634 client) {
        this.field_14140 = player;
        this.client = client;
        player.field_13987 = this;
    }
}
