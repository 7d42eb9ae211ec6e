// Stand-in for Minecraft's KeyBinding (net.minecraft.client.option.KeyBinding): counts presses of its key.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    /**
     * The translation key and category are ignored in this stub, whereas the game keeps both for
     * its controls screen.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.boundKey = type.method_1447(code);
        ALL.add(this);
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : ALL) if (binding.boundKey.equals(key)) binding.timesPressed++;
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 binding : ALL) if (binding.boundKey.equals(key)) binding.pressed = pressed;
    }
}
