// Stand-in for Minecraft's EquipmentSlot (net.minecraft.entity.EquipmentSlot).
package net.minecraft;

public enum class_1304 {
    field_6173, field_6169
}
