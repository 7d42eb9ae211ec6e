// Stand-in for Trinkets' TrinketFeatureRenderer (dev.emi.trinkets.TrinketFeatureRenderer), the feature Trinkets adds to
// living entity renderers: each stack in the entity's trinket slots is drawn by the renderer registered for its item.
package dev.emi.trinkets;

import dev.emi.trinkets.api.SlotReference;
import dev.emi.trinkets.api.TrinketInventory;
import dev.emi.trinkets.api.TrinketsApi;
import dev.emi.trinkets.api.client.TrinketRendererRegistry;

import net.minecraft.class_1309;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;

public class TrinketFeatureRenderer<T extends class_1309, M extends class_583<T>> extends class_3887<T, M> {
    public TrinketFeatureRenderer(class_3883<T, M> context) {
        super(context);
    }

    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle, float limbDistance,
                            float tickDelta, float animationProgress, float headYaw, float headPitch) {
        for (TrinketInventory inventory : TrinketsApi.getTrinketComponent(entity)) {
            TrinketRendererRegistry.getRenderer(inventory.getStack().method_7909()).ifPresent(renderer -> {
                matrices.method_22903();
                // Each stub slot holds one stack, so the reference always names index 0; in
                // Trinkets an inventory can hold several stacks, each given its own index.
                renderer.render(inventory.getStack(), new SlotReference(inventory, 0), method_17165(), matrices, vertexConsumers, light,
                        entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
                matrices.method_22909();
            });
        }
    }
}
