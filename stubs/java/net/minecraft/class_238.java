// Stand-in for Minecraft's Box (net.minecraft.util.math.Box).
package net.minecraft;

/**
 * No equals here: boxes compare by identity, unlike the game's, which compares coordinates.
 */
public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.field_1323 = Math.min(minX, maxX);
        this.field_1322 = Math.min(minY, maxY);
        this.field_1321 = Math.min(minZ, maxZ);
        this.field_1320 = Math.max(minX, maxX);
        this.field_1325 = Math.max(minY, maxY);
        this.field_1324 = Math.max(minZ, maxZ);
    }

    @Override public String toString() {
        return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + " -> " + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
