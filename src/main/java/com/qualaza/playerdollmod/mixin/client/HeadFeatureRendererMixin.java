/*
 * Replaces how a living entity's equipped stack is drawn when that stack is a chibi doll. An
 * injection runs at the start of method_17159 and fetches the stack in the class_1304.field_6169
 * slot. If ChibiDollHeadEquipment rejects it, the injection returns and the original rendering
 * runs. If it accepts it, the code applies the renderer's scale, a baby transform and the parent
 * model's head transform, draws the doll with ChibiDollHeadEquipment.render, and cancels the
 * original method.
 */
package com.qualaza.playerdollmod.mixin.client;

import com.qualaza.playerdollmod.client.renderer.ChibiDollHeadEquipment;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_3882;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_976;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_976.class)
public abstract class HeadFeatureRendererMixin<T extends class_1309, M extends class_583<T> & class_3882>
        extends class_3887<T, M> {
    /**
     * Shadowed final scale factors of the target renderer. They are applied in x, y, z order
     * before any other transform, so the doll gets the same scaling the renderer uses for other
     * items.
     */
    @Shadow
    @Final
    private float field_24474;

    @Shadow
    @Final
    private float field_24475;

    @Shadow
    @Final
    private float field_24476;

    protected HeadFeatureRendererMixin(class_3883<T, M> context) {
        super(context);
    }

    @Inject(method = "method_17159", at = @At("HEAD"), cancellable = true)
    private void renderChibiDollOnHead(
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            T livingEntity,
            float limbAngle,
            float limbDistance,
            float tickDelta,
            float animationProgress,
            float headYaw,
            float headPitch,
            CallbackInfo ci) {
        class_1799 headStack = livingEntity.method_6118(class_1304.field_6169);

        if (!ChibiDollHeadEquipment.isChibiDollHeadStack(headStack)) {
            return;
        }

        // This call and method_22909 at the end bracket every transform below. Leaving the bracket
        // unclosed would carry the shifts into later rendering.
        matrices.method_22903();
        matrices.method_22905(field_24474, field_24475, field_24476);

        // Baby entities other than villagers get the scaled baby head transform
        boolean isVillagerLike = (Object) livingEntity instanceof class_1646
                || (Object) livingEntity instanceof class_1641;
        // Only class_1646 is excluded here, so class_1641 babies still take this path. The 1/32
        // lift is applied before the 0.7 scale, while the 1.0 lift after it is scaled and moves
        // 0.7 in outer units.
        if (livingEntity.method_6109() && !((Object) livingEntity instanceof class_1646)) {
            matrices.method_46416(0.0F, 0.03125F, 0.0F);
            matrices.method_22905(0.7F, 0.7F, 0.7F);
            matrices.method_46416(0.0F, 1.0F, 0.0F);
        }

        // Applies the parent model's head part transform, so every later offset is measured in
        // that part's space.
        method_17165().method_2838().method_22703(matrices);

        // Extra offset for villager and zombie villager heads
        if (isVillagerLike) {
            // Lifts villager-like heads by 0.0625, a sixteenth of a unit. Because it comes after
            // the head transform, it moves along the head's own axes.
            matrices.method_46416(0.0F, 0.0625F, 0.0F);
        }

        ChibiDollHeadEquipment.render(headStack, matrices, vertexConsumers, light, class_4608.field_21444);
        matrices.method_22909();
        // Cancelling skips the original method for this call, so nothing else is drawn in that
        // slot.
        ci.cancel();
    }
}
