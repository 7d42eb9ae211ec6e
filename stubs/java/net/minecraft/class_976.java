// Stand-in for Minecraft's HeadFeatureRenderer (net.minecraft.client.render.entity.feature.HeadFeatureRenderer): draws the
// item an entity wears on its head, at the head.
package net.minecraft;

public class class_976<T extends class_1309, M extends class_583<T> & class_3882> extends class_3887<T, M> {
    private final float field_24474;
    private final float field_24475;
    private final float field_24476;

    public class_976(class_3883<T, M> context) {
        super(context);
        this.field_24474 = 1.0F;
        this.field_24475 = 1.0F;
        this.field_24476 = 1.0F;
    }

    public void method_17159(class_4587 matrices, class_4597 vertexConsumers, int light, T entity,
                             float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        class_1799 stack = entity.method_6118(class_1304.field_6169);
        if (stack.method_7960()) return;
        matrices.method_22903();
        matrices.method_22905(field_24474, field_24475, field_24476);
        // Draws any head item untransformed; the game skips helmet armour, draws skulls itself,
        // and shifts and scales other items.
        method_17165().method_2838().method_22703(matrices);
        class_310.method_1551().method_1480().method_23178(stack, class_811.field_4316, light, class_4608.field_21444, matrices, vertexConsumers, entity.method_37908(), 0);
        matrices.method_22909();
    }
}
