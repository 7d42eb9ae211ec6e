// Stand-in for Minecraft's Style (net.minecraft.text.Style): only the colour.
package net.minecraft;

public record class_2583(class_5251 color) {
    public static final class_2583 field_24360 = new class_2583(null);

    public class_5251 method_10973() { return color; }
}
