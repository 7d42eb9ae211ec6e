// Stand-in for Minecraft's Keyboard (net.minecraft.client.Keyboard): key events go to the open screen, or to the key bindings.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final class_310 client;
    private final Set<Integer> down = new HashSet<>();

    public class_309(class_310 client) {
        this.client = client;
    }

    public boolean isDown(int key) { return down.contains(key); }

    /**
     * The window handle is ignored here, whereas the game handles key and character events only
     * for its own window.
     */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (action == GLFW.GLFW_RELEASE) down.remove(key); else down.add(key);
        class_3675.class_306 input = class_3675.method_1419(key, scancode);
        if (client.field_1755 != null) {
            if (action != GLFW.GLFW_RELEASE) client.field_1755.method_25404(key, scancode, modifiers);
            return;
        }
        class_304.method_1416(input, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) class_304.method_1420(input);
    }

    public void method_1457(long window, int codePoint, int modifiers) {
        if (client.field_1755 != null) {
            for (char c : Character.toChars(codePoint)) client.field_1755.method_25400(c, modifiers);
        }
    }
}
