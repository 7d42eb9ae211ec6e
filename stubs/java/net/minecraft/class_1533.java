// Stand-in for Minecraft's ItemFrameEntity (net.minecraft.entity.decoration.ItemFrameEntity).
package net.minecraft;

public class class_1533 extends class_1297 {
    private class_1799 heldStack = class_1799.field_8037;
    private int rotation;

    public class_1533(class_1937 world) {
        super(world);
    }

    public class_1799 method_6940() { return heldStack; }

    public void method_6933(class_1799 stack, boolean update) {
        heldStack = stack.method_7960() ? class_1799.field_8037 : stack.method_46651(1);
    }

    public int method_6934() { return rotation; }

    public void method_6939(int rotation) { this.rotation = rotation % 8; }

    /** A right-click turns the held item, or puts the player's item in an empty frame. */
    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        if (heldStack.method_7960()) {
            class_1799 held = player.method_5998(hand);
            if (held.method_7960()) return class_1269.field_5811;
            method_6933(held, true);
            // One item is taken even from a creative player's stack; the game's item frame leaves
            // creative players' stacks whole.
            held.method_7934(1);
        } else {
            method_6939(rotation + 1);
        }
        return class_1269.field_21466;
    }
}
