// Stand-in for Minecraft's Entity (net.minecraft.entity.Entity): a position, a yaw and an id in a world.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private static int nextId;

    private final int id = ++nextId;
    private class_1937 world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private boolean sneaking;
    public int field_6012;

    protected class_1297(class_1937 world) {
        this.world = world;
    }

    public class_1937 method_37908() { return world; }

    public int method_5628() { return id; }

    public MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }

    /**
     * Only the coordinates are stored; the game's Entity also moves its bounding box and block
     * position when they are set.
     */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() { return x; }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5858(class_1297 entity) { return method_5649(entity.x, entity.y, entity.z); }

    public float method_36454() { return yaw; }

    public void method_36456(float yaw) { this.yaw = yaw; }

    public class_2350 method_5735() { return class_2350.method_10150(yaw); }

    public boolean method_18276() { return sneaking; }

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }
}
