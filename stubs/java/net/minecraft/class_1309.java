// Stand-in for Minecraft's LivingEntity (net.minecraft.entity.LivingEntity): what it wears and holds.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private boolean baby;

    protected class_1309(class_1937 world) {
        super(world);
    }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    /**
     * Both this method and method_6122 ignore the hand and use the main-hand slot; the game uses
     * the off-hand slot for the off hand.
     */
    public class_1799 method_5998(class_1268 hand) { return method_6118(class_1304.field_6173); }

    public void method_6122(class_1268 hand, class_1799 stack) { method_5673(class_1304.field_6173, stack); }

    public boolean method_6109() { return baby; }

    public void method_7217(boolean baby) { this.baby = baby; }
}
