// Stand-in for Minecraft's VoxelShape (net.minecraft.util.shape.VoxelShape): a list of boxes.
package net.minecraft;

import java.util.List;

public class class_265 {
    final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = boxes;
    }

    public boolean method_1110() { return boxes.isEmpty(); }

    public class_238 method_1107() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = 1e9, minY = 1e9, minZ = 1e9, maxX = -1e9, maxY = -1e9, maxZ = -1e9;
        for (class_238 b : boxes) {
            minX = Math.min(minX, b.field_1323); minY = Math.min(minY, b.field_1322); minZ = Math.min(minZ, b.field_1321);
            maxX = Math.max(maxX, b.field_1320); maxY = Math.max(maxY, b.field_1325); maxZ = Math.max(maxZ, b.field_1324);
        }
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Hands over the boxes as added; the game walks its voxel grid, which may join or split them.
     */
    public void method_1089(class_259.class_260 consumer) {
        for (class_238 b : boxes) {
            consumer.consume(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
        }
    }

    public List<class_238> boxes() { return boxes; }
}
