// Stand-in for Minecraft's NbtElement (net.minecraft.nbt.NbtElement).
package net.minecraft;

public interface class_2520 {
    class_2520 method_10707();
}
