// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.render.block.entity.BlockEntityRenderDispatcher):
// the registered renderer of each block entity type, created on first use.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_824 {
    private static final int FULL_BRIGHT = 15728880;

    private final class_310 client;
    private final Map<class_2591<?>, class_827<?>> renderers = new HashMap<>();

    public class_824(class_310 client) {
        this.client = client;
    }

    @SuppressWarnings("unchecked")
    public <E extends class_2586> class_827<E> method_3550(E blockEntity) {
        return (class_827<E>) renderers.computeIfAbsent(blockEntity.method_11017(), type -> {
            class_5614<?> factory = class_5616.FACTORIES.get(type);
            return factory == null ? null : factory.create(new class_5614.class_5615(client));
        });
    }

    /** Draws a block entity of the world, at its position. */
    public <E extends class_2586> void method_3555(E blockEntity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers) {
        class_827<E> renderer = method_3550(blockEntity);
        if (renderer == null) return;
        class_2338 pos = blockEntity.method_11016();
        matrices.method_22903();
        // Translates by the block position alone and lights at full brightness, unlike the game,
        // which subtracts the camera position, skips out-of-range renderers and uses the world's
        // light.
        matrices.method_22904(pos.method_10263(), pos.method_10264(), pos.method_10260());
        renderer.method_3569(blockEntity, tickDelta, matrices, vertexConsumers, FULL_BRIGHT, class_4608.field_21444);
        matrices.method_22909();
    }

    public <E extends class_2586> boolean method_23077(E blockEntity, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        class_827<E> renderer = method_3550(blockEntity);
        if (renderer == null) return true;
        renderer.method_3569(blockEntity, 0.0F, matrices, vertexConsumers, light, overlay);
        return false;
    }
}
