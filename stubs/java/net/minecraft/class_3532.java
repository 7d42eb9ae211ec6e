// Stand-in for Minecraft's MathHelper (net.minecraft.util.math.MathHelper).
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    public static int method_15340(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static double method_15350(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static float method_15355(float value) { return (float) Math.sqrt(value); }

    /**
     * The sine is exact here, whereas the game reads it from a 65536-entry lookup table, so its
     * values differ slightly.
     */
    public static float method_15374(float value) { return (float) Math.sin(value); }

    public static int method_15375(float value) { return (int) Math.floor(value); }

    public static int method_15384(double value) { return (int) Math.ceil(value); }

    public static int method_15386(float value) { return (int) Math.ceil(value); }

    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }

    public static int method_48781(float delta, int start, int end) { return start + method_15375(delta * (end - start)); }
}
