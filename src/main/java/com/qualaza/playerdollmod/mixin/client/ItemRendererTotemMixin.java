/*
 * Runs at the start of the item renderer's render method and takes over drawing for stacks of one
 * vanilla item constant, class_1802.field_8288. The mode, hand flag, matrices, vertex consumers,
 * light and overlay go to TotemDollRenderer.renderTotem. The model is not passed on. When that
 * call returns true, the original method is cancelled so only the replacement is drawn. When it
 * returns false, vanilla rendering continues as usual.
 */
package com.qualaza.playerdollmod.mixin.client;

import com.qualaza.playerdollmod.totem.TotemDollRenderer;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_918.class)
public abstract class ItemRendererTotemMixin {
    @Inject(
            method = "method_23179(Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;IILnet/minecraft/class_1087;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void playerdollmod$renderTotemDoll(
            class_1799 stack,
            class_811 mode,
            boolean leftHand,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int overlay,
            class_1087 model,
            CallbackInfo ci
    ) {
        // Every other item renders through the unchanged original method.
        if (!stack.method_31574(class_1802.field_8288)) {
            return;
        }

        // The cancel is conditional, so the renderer can decline by returning false and vanilla
        // draws the item.
        if (TotemDollRenderer.renderTotem(mode, leftHand, matrices, vertexConsumers, light, overlay)) {
            ci.cancel();
        }
    }
}
