// Stand-in for Minecraft's NativeImageBackedTexture (net.minecraft.client.texture.NativeImageBackedTexture).
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 image;

    /**
     * No GPU upload, unlike the game.
     */
    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1011 method_4525() { return image; }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }
}
