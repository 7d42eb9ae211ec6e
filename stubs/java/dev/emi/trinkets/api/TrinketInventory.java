// Stand-in for Trinkets' TrinketInventory (dev.emi.trinkets.api.TrinketInventory): one trinket slot of an entity;
// a stack goes in only when the slot's tag holds its item and its trinket's canEquip agrees.
package dev.emi.trinkets.api;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

public class TrinketInventory {
    private final SlotType slotType;
    private final class_1309 entity;
    private class_1799 stack = class_1799.field_8037;

    public TrinketInventory(SlotType slotType, class_1309 entity) {
        this.slotType = slotType;
        this.entity = entity;
    }

    public SlotType getSlotType() { return slotType; }

    public class_1799 getStack() { return stack; }

    public boolean insert(class_1799 offered) {
        if (!TrinketsApi.slotTagHolds(slotType, offered)
                || !TrinketsApi.getTrinket(offered.method_7909()).canEquip(offered, new SlotReference(this, 0), entity)) {
            return false;
        }
        stack = offered;
        return true;
    }
}
