// Stand-in for Minecraft's ClientWorld (net.minecraft.client.world.ClientWorld): what the client knows of the server's world.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    private final class_3218 serverWorld;

    public class_638(class_3218 serverWorld) {
        super(true);
        this.serverWorld = serverWorld;
    }

    @Override public MinecraftServer method_8503() { return null; }

    /** Entities other than players are shared with the server's world: the host has no entity tracker. */
    @Override
    public class_1297 method_8469(int id) {
        class_1297 own = super.method_8469(id);
        return own != null ? own : serverWorld.method_8469(id);
    }

    public void tick() {
        time = serverWorld.method_8510();
    }
}
