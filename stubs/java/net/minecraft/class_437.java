// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screen.Screen): children that take input, drawn in order
// after the background; Escape closes it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 implements class_4069, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private boolean focusedSelf;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Opens the screen at the given size: the game's init(client, width, height). */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public boolean method_25421() { return true; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : List.copyOf(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Without a world this stub fills the screen with flat black, whereas the game draws its
        // menu background.
        if (field_22787.field_1687 != null) method_52752(context); else context.method_25294(0, 0, field_22789, field_22790, 0xFF000000);
    }

    public void method_52752(class_332 context) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        return method_25429(child);
    }

    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
        focused = null;
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    @Override public List<? extends class_364> method_25396() { return children; }

    @Override public class_364 method_25399() { return focused; }

    @Override
    public void method_25395(class_364 focused) {
        if (this.focused != null && this.focused != focused) this.focused.method_25365(false);
        if (focused != null) focused.method_25365(true);
        this.focused = focused;
    }

    @Override public boolean method_25397() { return dragging; }

    @Override public void method_25398(boolean dragging) { this.dragging = dragging; }

    @Override public void method_25365(boolean focused) { this.focusedSelf = focused; }

    @Override public boolean method_25370() { return focusedSelf; }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen here without asking shouldCloseOnEsc, which the game checks
        // first. Tab and arrow-key focus moves are not handled here.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return class_4069.super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * The game checks the Command keys instead of Control on macOS, whereas this stub always
     * checks Control.
     */
    public static boolean method_25441() { return class_310.method_1551().keyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || class_310.method_1551().keyDown(GLFW.GLFW_KEY_RIGHT_CONTROL); }

    public static boolean method_25442() { return class_310.method_1551().keyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || class_310.method_1551().keyDown(GLFW.GLFW_KEY_RIGHT_SHIFT); }
}
