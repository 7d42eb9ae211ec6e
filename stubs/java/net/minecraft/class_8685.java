// Stand-in for Minecraft's SkinTextures (net.minecraft.client.util.SkinTextures).
package net.minecraft;

public record class_8685(class_2960 comp_1626, class_2960 comp_1627, class_7920 comp_1629) {
    public enum class_7920 {
        field_41122, field_41123
    }
}
