// Stand-in for Minecraft's BlockEntity (net.minecraft.block.entity.BlockEntity).
package net.minecraft;

/**
 * markDirty does nothing in this stub, whereas the game's marks the world's chunk at this position
 * as needing to be saved.
 */
public abstract class class_2586 {
    private final class_2591<?> type;
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    private class_2680 cachedState;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos;
        this.cachedState = state;
    }

    public class_2591<?> method_11017() { return type; }

    public class_2338 method_11016() { return field_11867; }

    public class_1937 method_10997() { return field_11863; }

    public void method_31662(class_1937 world) { this.field_11863 = world; }

    public class_2680 method_11010() { return cachedState; }

    public void method_31664(class_2680 state) { this.cachedState = state; }

    public void method_5431() {
    }

    protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
    }

    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
    }

    public final void method_58690(class_2487 nbt, class_7225.class_7874 registries) {
        method_11014(nbt, registries);
    }

    public final class_2487 method_38244(class_7225.class_7874 registries) {
        class_2487 nbt = new class_2487();
        method_11007(nbt, registries);
        return nbt;
    }

    public class_2596<class_2602> method_38235() { return null; }

    public class_2487 method_16887(class_7225.class_7874 registries) { return new class_2487(); }

    /** Stores this block entity's data, with its type's id, in the stack's BLOCK_ENTITY_DATA. */
    public void method_38240(class_1799 stack, class_7225.class_7874 registries) {
        class_2487 nbt = method_38244(registries);
        nbt.method_10582("id", class_7923.field_41181.method_10221(type).toString());
        stack.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
    }
}
