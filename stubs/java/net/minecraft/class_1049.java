// Stand-in for Minecraft's ResourceTexture (net.minecraft.client.texture.ResourceTexture): a texture file of the assets.
package net.minecraft;

public class class_1049 extends class_1044 {
    public final class_2960 location;

    public class_1049(class_2960 location) {
        this.location = location;
    }
}
