// Stand-in for Minecraft's DrawContext (net.minecraft.client.gui.DrawContext): records what a screen draws.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final class_4597.class_4598 vertexConsumers;
    /** Everything drawn, one line each: "text x y string", "fill ...", "texture id", "item id", "tooltip ...". */
    public final List<String> drawn = new ArrayList<>();

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.vertexConsumers = vertexConsumers;
    }

    public class_4587 method_51448() { return matrices; }

    public class_4597.class_4598 method_51450() { return vertexConsumers; }

    /**
     * Does nothing in this stub, whereas the game's draw() flushes its buffered vertex consumers.
     */
    public void method_51452() {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add("fill " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + Integer.toHexString(color));
    }

    public void method_49601(int x, int y, int width, int height, int color) {
        drawn.add("border " + x + " " + y + " " + width + " " + height);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add("texture " + texture + " " + x + " " + y);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        drawn.add("text " + x + " " + y + " " + text);
        return x + textRenderer.method_1727(text);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_25303(textRenderer, text.getString(), x, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25303(textRenderer, text.getString(), centerX - textRenderer.method_27525(text) / 2, y, color);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_25303(textRenderer, text.asString(), x, y, color);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_25303(textRenderer, text.getString(), x, y, color);
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
        method_51434(textRenderer, List.of(text), x, y);
    }

    /** A tooltip of lines, 10 pixels each, the first followed by 2 more. */
    public void method_51434(class_327 textRenderer, List<class_2561> text, int x, int y) {
        // Lines are recorded at the x and y given, whereas the game moves a tooltip away from the
        // mouse and keeps it on the screen.
        for (int i = 0; i < text.size(); i++) drawn.add("tooltip " + x + " " + (y + i * 10 + (i > 0 ? 2 : 0)) + " " + text.get(i).getString());
    }

    public void method_51427(class_1799 stack, int x, int y) {
        drawn.add("item " + x + " " + y + " " + stack.method_7909());
        class_4587 itemMatrices = new class_4587();
        itemMatrices.method_46416(x, y, 150);
        client.method_1480().method_23178(stack, class_811.field_4317, 15728880, class_4608.field_21444, itemMatrices, vertexConsumers, null, 0);
    }

    /**
     * Scissor calls do nothing here, so nothing drawn is clipped. The game limits drawing to this
     * rectangle until the scissor is disabled.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }
}
