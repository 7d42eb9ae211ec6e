// Stand-in for Minecraft's PlayerInventory (net.minecraft.entity.player.PlayerInventory): 36 main slots, 4 armour, 1 off hand.
package net.minecraft;

public class class_1661 extends class_1277 {
    public final class_1657 field_7546;
    public int field_7545;

    public class_1661(class_1657 player) {
        super(41);
        this.field_7546 = player;
    }

    /**
     * Any slot is read here, while the game returns empty outside hotbar slots 0 to 8.
     */
    public class_1799 method_7391() { return method_5438(field_7545); }
}
