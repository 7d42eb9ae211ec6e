// Stand-in for Minecraft's Inventories (net.minecraft.inventory.Inventories).
package net.minecraft;

import java.util.List;

public final class class_1262 {
    private class_1262() {}

    public static class_1799 method_5430(List<class_1799> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).method_7960() && amount > 0
                ? stacks.get(slot).method_7971(amount) : class_1799.field_8037;
    }

    public static class_1799 method_5428(List<class_1799> stacks, int slot) {
        if (slot < 0 || slot >= stacks.size()) return class_1799.field_8037;
        return stacks.set(slot, class_1799.field_8037);
    }

    public static class_2487 method_5426(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        class_2499 items = new class_2499();
        for (int i = 0; i < stacks.size(); i++) {
            class_1799 stack = stacks.get(i);
            if (!stack.method_7960()) {
                class_2487 item = stack.encode();
                item.method_10567("Slot", (byte) i);
                items.add(item);
            }
        }
        // The Items list is left out when every stack is empty; the game's writeNbt without the
        // setIfEmpty flag writes an empty list in that case.
        if (!items.isEmpty()) nbt.method_10566("Items", items);
        return nbt;
    }

    public static void method_5429(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        for (class_2487 item : nbt.method_10554("Items", 10)) {
            int slot = item.method_10571("Slot") & 255;
            if (slot < stacks.size()) stacks.set(slot, class_1799.decode(item));
        }
    }
}
