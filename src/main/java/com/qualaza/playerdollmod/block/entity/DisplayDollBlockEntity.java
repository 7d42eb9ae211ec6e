/*
 * Doll block entity with two single-item display slots, SIDE_SLOT and HEAD_SLOT, and a side height
 * offset bounded by MIN_SIDE_Y_OFFSET and MAX_SIDE_Y_OFFSET. The class_1263 overrides mostly
 * delegate to getDisplayStack and setDisplayStack, and the screen factory methods hand this object
 * and its position to DisplayDollScreenHandler. Slot and offset changes end in syncDisplayState,
 * and both are saved to and restored from nbt after the superclass data.
 */
package com.qualaza.playerdollmod.block.entity;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.screen.DisplayDollScreenHandler;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3914;
import net.minecraft.class_7225;

public class DisplayDollBlockEntity extends PlayerDollBlockEntity implements class_1263, ExtendedScreenHandlerFactory<class_2338> {
    public static final int SIDE_SLOT = 0;
    public static final int HEAD_SLOT = 1;
    public static final float MIN_SIDE_Y_OFFSET = -0.8F;
    public static final float MAX_SIDE_Y_OFFSET = 0.8F;

    private static final int INVENTORY_SIZE = 2;
    private static final String SIDE_Y_OFFSET_NBT_KEY = "SideYOffset";

    /**
     * Fixed length of INVENTORY_SIZE, with each slot starting as class_1799.field_8037 rather than
     * null.
     */
    private final class_2371<class_1799> displayStacks = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
    private float sideYOffset = 0f;

    public DisplayDollBlockEntity(class_2338 pos, class_2680 state) {
        super(PlayerDollMod.DISPLAY_DOLL_ENTITY_TYPE, pos, state);
    }

    /**
     * Out-of-range slots, negatives included, yield class_1799.field_8037 instead of throwing, so
     * callers may pass any index.
     */
    public class_1799 getDisplayStack(int slot) {
        return slot >= 0 && slot < displayStacks.size() ? displayStacks.get(slot) : class_1799.field_8037;
    }

    public void setDisplayStack(int slot, class_1799 stack) {
        // A null stack, or one where method_7960 is true, becomes class_1799.field_8037; otherwise
        // method_46651(1) of the argument is stored, not the argument itself. An invalid slot is
        // then dropped with no sync.
        class_1799 storedStack = stack == null || stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);

        if (slot < 0 || slot >= displayStacks.size()) {
            return;
        }

        displayStacks.set(slot, storedStack);
        syncDisplaySlots();
    }

    /**
     * Returns the slot's previous stack and empties the slot; an empty or out-of-range slot
     * returns class_1799.field_8037 without syncing.
     */
    public class_1799 removeDisplayStack(int slot) {
        class_1799 removed = getDisplayStack(slot);

        if (removed.method_7960()) {
            return class_1799.field_8037;
        }

        setDisplayStack(slot, class_1799.field_8037);
        return removed;
    }

    public float getSideYOffset() {
        return sideYOffset;
    }

    public void setSideYOffset(float sideYOffset) {
        float clamped = clampSideYOffset(sideYOffset);

        // Exact float comparison after bounding, so a request that bounds to the current value
        // skips the sync.
        if (Float.compare(this.sideYOffset, clamped) == 0) {
            return;
        }

        this.sideYOffset = clamped;
        syncDisplayState();
    }

    static float clampSideYOffset(float sideYOffset) {
        return class_3532.method_15363(sideYOffset, MIN_SIDE_Y_OFFSET, MAX_SIDE_Y_OFFSET);
    }

    @Override
    protected void method_11007(
        class_2487 nbt,
        class_7225.class_7874 registries) {
        // Stacks are written through class_1262.method_5426, and the offset is stored under
        // SideYOffset after the superclass fields.
        super.method_11007(nbt, registries);
        class_1262.method_5426(nbt, displayStacks, registries);
        nbt.method_10548(SIDE_Y_OFFSET_NBT_KEY, sideYOffset);
    }

    @Override
    protected void method_11014(
        class_2487 nbt,
        class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        // Cleared before reading so that slots absent from nbt do not keep earlier contents.
        displayStacks.clear();
        class_1262.method_5429(nbt, displayStacks, registries);

        // A missing key falls back to 0, and a stored value is bounded again so that nbt data
        // cannot push the offset past its limits.
        sideYOffset = nbt.method_10545(SIDE_Y_OFFSET_NBT_KEY)
            ? clampSideYOffset(nbt.method_10583(SIDE_Y_OFFSET_NBT_KEY))
            : 0f;
    }

    @Override
    public int method_5439() {
        return displayStacks.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : displayStacks) {
            if (!stack.method_7960()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return getDisplayStack(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        // Syncs only when something was actually taken, so requests on empty slots cause no
        // update.
        class_1799 removed = class_1262.method_5430(displayStacks, slot, amount);

        if (!removed.method_7960()) {
            syncDisplaySlots();
        }

        return removed;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 removed = class_1262.method_5428(displayStacks, slot);

        if (!removed.method_7960()) {
            syncDisplaySlots();
        }

        return removed;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        setDisplayStack(slot, stack);
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Usable only while this object is still the block entity at field_11867 in its world and
        // the player's method_5649 result for the block centre (+0.5 on each axis) is at most
        // 64.0.
        return field_11863 != null
            && field_11863.method_8321(field_11867) == this
            && player.method_5649(field_11867.method_10263() + 0.5, field_11867.method_10264() + 0.5, field_11867.method_10260() + 0.5) <= 64.0;
    }

    @Override
    public boolean method_5437(int slot, class_1799 stack) {
        // The slot argument is ignored, so both slots accept only stacks that match
        // CHIBI_DOLL_ITEM.
        return stack.method_31574(PlayerDollMod.CHIBI_DOLL_ITEM);
    }

    @Override
    public void method_5448() {
        displayStacks.clear();
        syncDisplayState();
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471("playerdollmod.screen.display_doll.title");
    }

    @Override
    public class_2338 getScreenOpeningData(class_3222 player) {
        return field_11867;
    }

    @Override
    public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        // This object is the backing inventory, and the class_3914 context is built from the same
        // world and position.
        return new DisplayDollScreenHandler(
            syncId,
            playerInventory,
            this,
            class_3914.method_17392(field_11863, field_11867),
            field_11867);
    }

    private void syncDisplaySlots() {
        syncDisplayState();
    }

    /**
     * method_5431 runs in every world; the class_3218 call for field_11867 happens only on a
     * server world.
     */
    private void syncDisplayState() {
        method_5431();

        if (field_11863 instanceof class_3218 serverWorld) {
            serverWorld.method_14178().method_14128(field_11867);
        }
    }
}
