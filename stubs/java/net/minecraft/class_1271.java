// Stand-in for Minecraft's TypedActionResult (net.minecraft.util.TypedActionResult).
package net.minecraft;

public record class_1271<T>(class_1269 result, T value) {
    public class_1269 method_5467() { return result; }

    public T method_5466() { return value; }

    public static <T> class_1271<T> method_22430(T value) { return new class_1271<>(class_1269.field_5811, value); }

    public static <T> class_1271<T> method_22431(T value) { return new class_1271<>(class_1269.field_5814, value); }

    public static <T> class_1271<T> method_29237(T value, boolean swingHand) {
        return new class_1271<>(class_1269.method_29236(swingHand), value);
    }
}
