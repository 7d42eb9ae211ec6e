// Stand-in for Minecraft's ScreenHandlerContext (net.minecraft.screen.ScreenHandlerContext).
package net.minecraft;

import java.util.function.BiFunction;

/**
 * Only the two-argument get exists here, while Minecraft's context also has an Optional get and
 * run.
 */
public interface class_3914 {
    class_3914 field_17304 = new class_3914() {
        @Override
        public <T> T get(BiFunction<class_1937, class_2338, T> getter, T defaultValue) { return defaultValue; }
    };

    <T> T get(BiFunction<class_1937, class_2338, T> getter, T defaultValue);

    static class_3914 method_17392(class_1937 world, class_2338 pos) {
        return new class_3914() {
            @Override
            public <T> T get(BiFunction<class_1937, class_2338, T> getter, T defaultValue) { return getter.apply(world, pos); }
        };
    }
}
