// Stand-in for Minecraft's Window (net.minecraft.client.util.Window): a real GLFW window without a GL context
// (under Xvfb where there is no screen); its key and character callbacks feed the client's keyboard.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_1041 {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final int GUI_SCALE = 2;

    private final long handle;

    class_1041(class_310 client) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW cannot start: is DISPLAY set (for example to an Xvfb display)?");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Minecraft* 1.21.1 (stand-in)", 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW cannot create a window");
        }
        GLFW.glfwSetKeyCallback(handle, (window, key, scancode, action, mods) ->
                client.field_1774.method_1466(window, key, scancode, action, mods));
        GLFW.glfwSetCharModsCallback(handle, (window, codePoint, mods) ->
                client.field_1774.method_1457(window, codePoint, mods));
    }

    public long method_4490() { return handle; }

    public int scaledWidth() { return WIDTH / GUI_SCALE; }

    public int scaledHeight() { return HEIGHT / GUI_SCALE; }

    public void pollEvents() {
        GLFW.glfwPollEvents();
    }
}
