// Stand-in for Minecraft's ClickableWidget (net.minecraft.client.gui.widget.ClickableWidget).
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override public int method_46426() { return x; }

    @Override public int method_46427() { return y; }

    @Override public int method_25368() { return width; }

    public void method_25355(class_2561 message) { this.message = message; }

    @Override public void method_25365(boolean focused) { this.focused = focused; }

    @Override public boolean method_25370() { return focused; }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound is played here, whereas the game plays one before calling onClick.
        if (button == 0 && method_25405(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the message in brackets is recorded as text here, whereas the game draws the widget
        // itself through its own rendering.
        if (field_22764) context.method_25303(class_310.method_1551().field_1772, "[" + message.getString() + "]", x, y, 0xFFFFFF);
    }
}
