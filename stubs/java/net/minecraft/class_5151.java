// Stand-in for Minecraft's Equipment (net.minecraft.item.Equipment): an item worn in one slot.
package net.minecraft;

public interface class_5151 {
    class_1304 method_7685();

    default class_1271<class_1799> method_48576(class_1792 item, class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 held = user.method_5998(hand);
        class_1304 slot = method_7685();
        class_1799 worn = user.method_6118(slot);
        // This stub skips the game's curse-of-binding check and the use statistic.
        if (class_1799.method_31577(held, worn) && held.method_7947() == worn.method_7947()) {
            return class_1271.method_22431(held);
        }
        class_1799 giveBack = worn.method_7960() ? class_1799.field_8037 : worn.method_7972();
        class_1799 equipped = held.method_7972();
        if (!user.method_7337()) held.method_7939(0);
        user.method_5673(slot, equipped);
        return class_1271.method_29237(giveBack.method_7960() ? held : giveBack, world.field_9236);
    }
}
