// Stand-in for Minecraft's EnderChestInventory (net.minecraft.inventory.EnderChestInventory).
package net.minecraft;

public class class_1730 extends class_1277 {
    public class_1730() {
        super(27);
    }
}
