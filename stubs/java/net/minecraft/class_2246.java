// Stand-in for Minecraft's Blocks (net.minecraft.block.Blocks): air, which empty world cells hold.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = class_2378.method_10230(class_7923.field_41175, class_2960.method_60654("air"),
            new class_2248(class_4970.class_2251.method_9637().method_51371().method_42327()));

    private class_2246() {}
}
