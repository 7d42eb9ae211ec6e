/*
 * Draws a doll beside the wearing entity: it builds a block entity from the worn stack, places it
 * beside the head yaw with a slow vertical bob, and renders it in trinket float mode.
 */
package com.qualaza.playerdollmod.client.renderer;

import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;

import dev.emi.trinkets.api.SlotReference;
import dev.emi.trinkets.api.client.TrinketRenderer;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_7833;

public class ChibiDollTrinketRenderer implements TrinketRenderer {
    private static final double SIDE_OFFSET = 0.72;
    private static final double FORWARD_OFFSET = 0.08;
    private static final double BASE_Y_OFFSET = -0.55;
    private static final double FLOAT_DISTANCE = 0.1;
    private static final double FLOAT_PERIOD_TICKS = 80.0;

    @Override
    public void render(class_1799 stack, SlotReference slotReference,
                       class_583<? extends class_1309> contextModel, class_4587 matrices,
                       class_4597 vertexConsumers, int light, class_1309 entity,
                       float limbAngle, float limbDistance, float tickDelta,
                       float animationProgress, float headYaw, float headPitch) {
        ChibiDollBlockEntity be = ChibiDollRenderer.createItemBlockEntity(stack);

        matrices.method_22903();

        double headYawRadians = Math.toRadians(headYaw);
        // Worked example at yaw 0: x = 0 + 0.72 = 0.72 and z = -0.08 - 0 = -0.08, so the side
        // offset dominates and the forward offset is a small perpendicular nudge.
        double x = Math.cos(headYawRadians + Math.PI / 2.0) * FORWARD_OFFSET;
        double z = -Math.sin(headYawRadians + Math.PI / 2.0) * FORWARD_OFFSET;
        x += Math.cos(headYawRadians) * SIDE_OFFSET;
        z -= Math.sin(headYawRadians) * SIDE_OFFSET;
        // The bob repeats every 80 ticks with amplitude 0.1, so y swings between -0.65 and -0.45.
        double bob = FLOAT_DISTANCE * Math.sin(((entity.field_6012 + tickDelta) * Math.PI / FLOAT_PERIOD_TICKS) * 2.0);
        double y = BASE_Y_OFFSET + bob;

        if (entity.method_18276()) {
            // Applied before the yaw-based translation, so this 0.1875 lift is not rotated.
            matrices.method_46416(0f, 0.1875F, 0f);
        }

        matrices.method_22904(x, y, z);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-headYaw));
        // Clearing in finally stops float mode from leaking into later doll renders if rendering
        // throws.
        ChibiDollRenderer.pushTrinketFloatMode();
        try {
            class_310.method_1551().method_31975().method_23077(be, matrices, vertexConsumers, light, class_4608.field_21444);
        } finally {
            ChibiDollRenderer.clearItemMode();
        }

        matrices.method_22909();
    }
}
