// Stand-in for Minecraft's PlayerEntity (net.minecraft.entity.player.PlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661(this);
    private final class_1730 enderChest = new class_1730();
    public final class_1723 field_7498;
    public class_1703 field_7512;
    private boolean creative;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.field_7498 = new class_1723(inventory);
        this.field_7512 = field_7498;
    }

    public class_1661 method_31548() { return inventory; }

    public class_1730 method_7274() { return enderChest; }

    public boolean method_7337() { return creative; }

    public void setCreative(boolean creative) { this.creative = creative; }

    public abstract void method_7353(class_2561 message, boolean overlay);

    /**
     * Here and in method_5673, only the head slot (inventory index 39) is kept apart; every other
     * slot, armour or off hand, reads and writes the selected hotbar stack, unlike the game's
     * player.
     */
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6169 ? inventory.method_5438(39) : inventory.method_7391();
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        inventory.method_5447(slot == class_1304.field_6169 ? 39 : inventory.field_7545, stack);
    }

    public java.util.OptionalInt method_17355(class_3908 factory) { return java.util.OptionalInt.empty(); }

    public void method_7346() {
        field_7512.method_7595(this);
        field_7512 = field_7498;
    }
}
