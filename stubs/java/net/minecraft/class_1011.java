// Stand-in for Minecraft's NativeImage (net.minecraft.client.texture.NativeImage): RGBA pixels kept in memory
// (colours as ABGR ints, as the game's), read from and written to PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored: pixels start as zeros in a Java array, where the game's NativeImage
     * allocates native memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Bad PNG image");
        class_1011 nativeImage = new class_1011(image.getWidth(), image.getHeight(), true);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                nativeImage.method_4305(x, y, argbToAbgr(image.getRGB(x, y)));
            }
        }
        return nativeImage;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        return method_4309(new ByteArrayInputStream(bytes));
    }

    /**
     * Swaps the red and blue bytes, so the one function converts both ways: 0xFF112233 becomes
     * 0xFF332211 and back again.
     */
    private static int argbToAbgr(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    private void check() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
    }

    public int method_4315(int x, int y) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image");
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int color) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image");
        pixels[y * width + x] = color;
    }

    public void method_4326(int x, int y, int w, int h, int color) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) method_4305(i, j, color);
    }

    public void method_4317(class_1011 other) {
        check();
        for (int y = 0; y < Math.min(height, other.height); y++) {
            System.arraycopy(other.pixels, y * other.width, pixels, y * width, Math.min(width, other.width));
        }
    }

    public void method_4314(Path path) throws IOException {
        check();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argbToAbgr(pixels[y * width + x]));
        ImageIO.write(image, "png", path.toFile());
    }

    @Override
    public void close() { pixels = null; }
}
