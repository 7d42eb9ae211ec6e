// Stand-in for Minecraft's ScreenHandler (net.minecraft.screen.ScreenHandler): slots, the cursor stack and clicks.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    public final int field_7763;
    private final class_3917<?> type;
    private class_1799 cursorStack = class_1799.field_8037;
    /** How many times the contents were sent to the client. */
    public int syncs;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() { return type; }

    protected class_1735 method_7621(class_1735 slot) {
        field_7761.add(slot);
        return slot;
    }

    protected static void method_17359(class_1263 inventory, int expectedSize) {
        if (inventory.method_5439() < expectedSize) {
            throw new IllegalArgumentException("Container size " + inventory.method_5439() + " is smaller than expected " + expectedSize);
        }
    }

    public abstract boolean method_7597(class_1657 player);

    protected static boolean method_17695(class_3914 context, class_1657 player, class_2248 block) {
        return context.get((world, pos) -> world.method_8320(pos).method_27852(block)
                && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0, true);
    }

    public abstract class_1799 method_7601(class_1657 player, int index);

    /**
     * Empty here, whereas the game's handler gives a server player back the cursor stack on close,
     * or drops it, and empties the cursor.
     */
    public void method_7595(class_1657 player) {
    }

    public void method_7623() { syncs++; }

    public class_1799 method_34255() { return cursorStack; }

    public void method_34254(class_1799 stack) { cursorStack = stack; }

    /** A left click on a slot (pick up or put down the cursor stack), or a shift-click (quick move). */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        class_1735 slot = field_7761.get(slotIndex);
        if (actionType == class_1713.field_7794) {
            class_1799 moved = method_7601(player, slotIndex);
            while (!moved.method_7960() && class_1799.method_31577(slot.method_7677(), moved)) {
                moved = method_7601(player, slotIndex);
            }
        } else if (cursorStack.method_7960()) {
            cursorStack = slot.method_7677().method_7971(slot.method_7677().method_7947());
            slot.method_7668();
        } else if (!slot.method_7681() && slot.method_7680(cursorStack)) {
            slot.method_53512(cursorStack.method_7971(slot.method_7676(cursorStack)));
        }
        method_7623();
    }

    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean inserted = false;
        int i = fromLast ? endIndex - 1 : startIndex;
        while (!stack.method_7960() && (fromLast ? i >= startIndex : i < endIndex)) {
            class_1735 slot = field_7761.get(i);
            class_1799 present = slot.method_7677();
            if (!present.method_7960() && class_1799.method_31577(stack, present)) {
                int room = slot.method_7676(present) - present.method_7947();
                int moved = Math.min(room, stack.method_7947());
                if (moved > 0) {
                    stack.method_7934(moved);
                    present.method_7939(present.method_7947() + moved);
                    slot.method_7668();
                    inserted = true;
                }
            }
            i += fromLast ? -1 : 1;
        }
        i = fromLast ? endIndex - 1 : startIndex;
        while (!stack.method_7960() && (fromLast ? i >= startIndex : i < endIndex)) {
            class_1735 slot = field_7761.get(i);
            if (slot.method_7677().method_7960() && slot.method_7680(stack)) {
                slot.method_53512(stack.method_7971(Math.min(stack.method_7947(), slot.method_7676(stack))));
                inserted = true;
                break;
            }
            i += fromLast ? -1 : 1;
        }
        return inserted;
    }
}
