// Stand-in for Minecraft's Formatting (net.minecraft.util.Formatting): the colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1080('7', 0xAAAAAA), field_1078('9', 0x5555FF), field_1075('b', 0x55FFFF), field_1068('f', 0xFFFFFF);

    private final char code;
    private final Integer colorValue;

    class_124(char code, Integer colorValue) {
        this.code = code;
        this.colorValue = colorValue;
    }

    public Integer method_532() { return colorValue; }

    @Override public String toString() { return "\u00a7" + code; }
}
