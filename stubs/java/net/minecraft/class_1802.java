// Stand-in for Minecraft's Items (net.minecraft.item.Items): the vanilla items the mod names.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = class_2378.method_10230(class_7923.field_41178, class_2960.method_60654("air"), new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8288 = class_2378.method_10230(class_7923.field_41178, class_2960.method_60654("totem_of_undying"), new class_1792(new class_1792.class_1793().method_7889(1)));

    private class_1802() {}
}
