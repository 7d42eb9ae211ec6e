// Stand-in for Minecraft's VoxelShapes (net.minecraft.util.shape.VoxelShapes).
package net.minecraft;

import java.util.List;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());

    private class_259() {}

    public static class_265 method_1073() { return EMPTY; }

    public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        // Only zero thickness gives the empty shape; the game also treats sizes under 1e-7 so.
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) return EMPTY;
        return new class_265(List.of(new class_238(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public interface class_260 {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
