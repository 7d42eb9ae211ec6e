// Stand-in for Minecraft's ItemRenderer (net.minecraft.client.render.item.ItemRenderer): an item whose model (from
// assets/NS/models/item/PATH.json) has the parent builtin/entity is drawn by its built-in renderer; any other item is
// recorded as drawn from its model.
package net.minecraft;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;

public class class_918 {
    public class_1087 getModel(class_1799 stack) {
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        boolean builtin = false;
        // The raw model file is searched for builtin/entity, so a parent inherited through another
        // model is missed; the game asks the baked model.
        try (InputStream in = ClassLoader.getSystemResourceAsStream("assets/" + id.method_12836() + "/models/item/" + id.method_12832() + ".json")) {
            builtin = in != null && new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"builtin/entity\"");
        } catch (Exception ignored) {
        }
        boolean isBuiltin = builtin;
        return () -> isBuiltin;
    }

    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int seed) {
        if (!stack.method_7960()) {
            // This stub treats two modes as left-handed; the game's overload of this form always
            // passes false.
            method_23179(stack, mode, mode == class_811.field_4321 || mode == class_811.field_4323, matrices, vertexConsumers, light, overlay, getModel(stack));
        }
    }

    public void method_23179(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices,
                             class_4597 vertexConsumers, int light, int overlay, class_1087 model) {
        if (stack.method_7960()) return;
        matrices.method_22903();
        BuiltinItemRendererRegistry.DynamicItemRenderer renderer = BuiltinItemRendererRegistry.INSTANCE.get(stack.method_7909());
        if (model.method_4713() && renderer != null) {
            renderer.render(stack, mode, matrices, vertexConsumers, light, overlay);
        } else {
            vertexConsumers.getBuffer(new class_1921("item", class_7923.field_41178.method_10221(stack.method_7909())))
                    .drawn("item " + stack.method_7909(), matrices.method_23760().method_23761());
        }
        matrices.method_22909();
    }
}
