/*
 * Menu handler for the display doll block, with two doll-only slots followed by the 27 main and 9
 * hotbar player slots. Shift-clicking moves stacks between the two groups. The short constructor
 * supplies a fresh two-slot class_1277 and class_3914.field_17304, while the full one takes a
 * given inventory and context. The constructor opens that inventory for the player, and
 * method_7595 closes it again.
 */
package com.qualaza.playerdollmod.screen;

import com.qualaza.playerdollmod.PlayerDollMod;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3914;

public class DisplayDollScreenHandler extends class_1703 {
    /**
     * Handler slot indices are 0–1 for display, 2–28 for the main inventory and 29–37 for the
     * hotbar. HOTBAR_END is 38 and exclusive.
     */
    private static final int DISPLAY_SLOT_COUNT = 2;
    private static final int PLAYER_INVENTORY_START = DISPLAY_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int HOTBAR_END = PLAYER_INVENTORY_END + 9;

    private final class_1263 inventory;
    private final class_3914 context;
    private final class_2338 pos;

    public DisplayDollScreenHandler(int syncId, class_1661 playerInventory, class_2338 pos) {
        this(syncId, playerInventory, new class_1277(DISPLAY_SLOT_COUNT), class_3914.field_17304, pos);
    }

    public DisplayDollScreenHandler(int syncId, class_1661 playerInventory, class_1263 inventory, class_3914 context, class_2338 pos) {
        super(PlayerDollMod.DISPLAY_DOLL_SCREEN_HANDLER, syncId);
        // Checks that the inventory has at least DISPLAY_SLOT_COUNT slots before any slot is built
        // on it.
        method_17359(inventory, DISPLAY_SLOT_COUNT);

        this.inventory = inventory;
        this.context = context;
        this.pos = pos;

        inventory.method_5435(playerInventory.field_7546);

        // These two slots must be added first so they get handler indices 0 and 1, which the
        // quick-move ranges assume.
        method_7621(new ChibiDollSlot(inventory, 0, 108, 94));
        method_7621(new ChibiDollSlot(inventory, 1, 63, 40));

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices start at 9 because the hotbar uses 0–8. For example, row
                // 2, column 8 uses index 35 at x 304, y 156.
                method_7621(new class_1735(playerInventory, column + row * 9 + 9, 160 + column * 18, 120 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            // The hotbar slots are added last, taking handler indices 29 to 37.
            method_7621(new class_1735(playerInventory, column, 160 + column * 18, 178));
        }
    }

    public class_2338 getPos() {
        return pos;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return method_17695(this.context, player, PlayerDollMod.DISPLAY_DOLL_BLOCK);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // Returns a copy of the stack as it was before the move, or the empty stack when nothing
        // could move.
        class_1799 movedStack = class_1799.field_8037;
        class_1735 slot = field_7761.get(index);
        if (!slot.method_7681()) {
            return class_1799.field_8037;
        }

        class_1799 originalStack = slot.method_7677();
        movedStack = originalStack.method_7972();

        if (index < DISPLAY_SLOT_COUNT) {
            // From a display slot, the stack goes anywhere in handler slots 2 to 37, filled from
            // the hotbar end backwards.
            if (!method_7616(originalStack, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return class_1799.field_8037;
            }
        } else {
            // From the player side, only chibi doll items move, and only into slots 0 and 1. Each
            // of those holds one item, so a stack of 5 moves at most 2 and keeps 3.
            if (!originalStack.method_31574(PlayerDollMod.CHIBI_DOLL_ITEM)
                    || !method_7616(originalStack, 0, DISPLAY_SLOT_COUNT, false)) {
                return class_1799.field_8037;
            }
        }

        // method_7616 shrinks originalStack in place. An empty stack means everything moved and
        // the slot is cleared; otherwise the slot is marked changed.
        if (originalStack.method_7960()) {
            slot.method_53512(class_1799.field_8037);
        } else {
            slot.method_7668();
        }

        return movedStack;
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        // Notifies the inventory that the player closed the menu, pairing the method_5435 call in
        // the constructor.
        this.inventory.method_5432(player);
    }

    /**
     * A display slot that accepts only the chibi doll item and holds at most one.
     */
    private static class ChibiDollSlot extends class_1735 {
        ChibiDollSlot(class_1263 inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return stack.method_31574(PlayerDollMod.CHIBI_DOLL_ITEM);
        }

        @Override
        public int method_7675() {
            return 1;
        }
    }
}
