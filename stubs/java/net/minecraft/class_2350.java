// Stand-in for Minecraft's Direction (net.minecraft.util.math.Direction).
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0, -1), field_11036(0, 1, 0, -1), field_11043(0, 0, -1, 2), field_11035(0, 0, 1, 0),
    field_11039(-1, 0, 0, 1), field_11034(1, 0, 0, 3);

    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;
    private final int horizontal;

    class_2350(int offsetX, int offsetY, int offsetZ, int horizontal) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.horizontal = horizontal;
    }

    public int method_10148() { return offsetX; }

    public int method_10164() { return offsetY; }

    public int method_10165() { return offsetZ; }

    public float method_10144() { return (horizontal & 3) * 90; }

    public class_2350 method_10153() {
        return values()[ordinal() ^ 1];
    }

    /** The horizontal direction of a yaw in degrees (south is 0, west 90). */
    public static class_2350 method_10150(double yaw) {
        int index = Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4);
        return new class_2350[]{field_11035, field_11039, field_11043, field_11034}[index];
    }
}
