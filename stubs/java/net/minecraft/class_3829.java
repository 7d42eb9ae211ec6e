// Stand-in for Minecraft's Clearable (net.minecraft.inventory.Clearable).
package net.minecraft;

public interface class_3829 {
    void method_5448();
}
