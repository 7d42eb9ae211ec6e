// Stand-in for Minecraft's TextRenderer (net.minecraft.client.font.TextRenderer): a fixed-width font of 6 pixels per
// character; drawing records the text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    public int method_1727(String text) { return text == null ? 0 : stripFormatting(text).length() * CHAR_WIDTH; }

    public int method_27525(class_5348 text) { return method_1727(text.getString()); }

    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            // Words are only split at spaces here, so a word wider than maxWidth stays whole: a
            // 20-letter word at maxWidth 60 gives a 120-pixel line. The game breaks such a word.
            if (line.length() > 0 && method_1727(line + " " + word) > maxWidth) {
                String done = line.toString();
                lines.add(() -> done);
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        String last = line.toString();
        lines.add(() -> last);
        return lines;
    }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        vertexConsumers.getBuffer(new class_1921("text_" + layerType.name(), null)).drawn(text.getString(), matrix);
        return (int) x + method_1727(text.getString());
    }

    private static String stripFormatting(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    public enum class_6415 {
        field_33993, field_33994
    }
}
