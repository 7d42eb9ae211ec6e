// Stand-in for Minecraft's EntityModelLoader (net.minecraft.client.render.entity.model.EntityModelLoader):
// the player model's parts, wide or slim, with the game's pivots and box sizes.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5599 {
    public class_630 method_32072(class_5601 layer) {
        if (layer != class_5602.field_27577 && layer != class_5602.field_27581) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        String arm = layer == class_5602.field_27581 ? "3x12x4" : "4x12x4";
        Map<String, class_630> parts = new LinkedHashMap<>();
        part(parts, "head", "8x8x8", 0, 0);
        part(parts, "hat", "8x8x8", 0, 0);
        part(parts, "body", "8x12x4", 0, 0);
        part(parts, "jacket", "8x12x4", 0, 0);
        part(parts, "right_arm", arm, -5, 2);
        part(parts, "right_sleeve", arm, -5, 2);
        part(parts, "left_arm", arm, 5, 2);
        part(parts, "left_sleeve", arm, 5, 2);
        part(parts, "right_leg", "4x12x4", -1.9F, 12);
        part(parts, "right_pants", "4x12x4", -1.9F, 12);
        part(parts, "left_leg", "4x12x4", 1.9F, 12);
        part(parts, "left_pants", "4x12x4", 1.9F, 12);
        part(parts, "cloak", "10x16x1", 0, 0);
        return new class_630("", parts);
    }

    private static void part(Map<String, class_630> parts, String name, String size, float pivotX, float pivotY) {
        // Each part has no boxes and no children, and only pivot X and Y are set; its size is only
        // in its name, unlike the game's baked cuboids.
        class_630 part = new class_630(name + " " + size, Map.of());
        part.field_3657 = pivotX;
        part.field_3656 = pivotY;
        parts.put(name, part);
    }
}
