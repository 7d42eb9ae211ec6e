/*
 * Renders a chibi doll item stack worn on the head by building a block entity from it and drawing
 * that through the client's renderer while the doll renderer is switched to head-equipped mode.
 */
package com.qualaza.playerdollmod.client.renderer;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public final class ChibiDollHeadEquipment {

    private ChibiDollHeadEquipment() {
    }

    public static boolean isChibiDollHeadStack(class_1799 stack) {
        // Null and empty stacks fail before the item comparison.
        return stack != null && !stack.method_7960() && stack.method_31574(PlayerDollMod.CHIBI_DOLL_ITEM);
    }

    public static void render(
        class_1799 stack,
        class_4587 matrices,
        class_4597 vertexConsumers,
        int light,
        int overlay
    ) {
        if (!isChibiDollHeadStack(stack)) {
            return;
        }

        ChibiDollBlockEntity be = ChibiDollRenderer.createItemBlockEntity(stack);
        ChibiDollRenderer.pushHeadEquippedMode();
        try {
            class_310.method_1551()
                .method_31975()
                .method_23077(be, matrices, vertexConsumers, light, overlay);
        } finally {
            // Runs even if drawing throws, so later doll renders do not stay in head-equipped
            // mode.
            ChibiDollRenderer.clearItemMode();
        }
    }
}
