/*
 * Draws a display doll's two optional extras after the inherited doll rendering. The first is the
 * side-slot item, shown as a chibi doll that floats beside the figure. The second is the head-slot
 * item, fitted to the doll's posed head. Both extras start from applyDisplayRootTransform, which
 * repeats the block-centre placement, facing rotation, pose offsets and scaling, so they follow
 * the doll when its pose changes. Each extra pushes its own matrix entry and pops it before
 * returning, so none of its transforms leak into the other.
 */
package com.qualaza.playerdollmod.client.renderer;

import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.util.PlayerDollPose;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5614;
import net.minecraft.class_591;
import net.minecraft.class_7833;

public class DisplayDollRenderer extends PlayerDollRenderer {
    /**
     * Base size of the doll inside the block, multiplied by the pose's modelScale in
     * applyDisplayRootTransform.
     */
    private static final float BLOCK_DOLL_SCALE = 0.82F;
    private static final double BLOCK_STANDING_BASE_Y = 1.1D;
    private static final double BLOCK_STANDING_FOOT_CLEARANCE_Y = 0.05D;
    /**
     * The side offsets are applied after the root transform's scale, so they grow and shrink with
     * the doll. At modelScale 1 and widthScale 1, the 0.72 side shift comes to about 0.59 blocks.
     */
    private static final double SIDE_OFFSET = 0.72D;
    private static final double FORWARD_OFFSET = 0.08D;
    private static final double SIDE_BASE_Y_OFFSET = -0.55D;
    /**
     * The side item floats up to 0.1 units above and below its base height, one full cycle every
     * 80 ticks.
     */
    private static final double FLOAT_DISTANCE = 0.1D;
    private static final double FLOAT_PERIOD_TICKS = 80.0D;

    public DisplayDollRenderer(class_5614.class_5615 ctx) {
        super(ctx);
    }

    @Override
    public void method_3569(PlayerDollBlockEntity entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        super.method_3569(entity, tickDelta, matrices, vertexConsumers, light, overlay);
        // This renderer can also receive plain doll entities, so the extras are drawn only for
        // display dolls that are in a world.
        if (entity.method_10997() != null && entity instanceof DisplayDollBlockEntity displayDoll) {
            renderSideDisplay(displayDoll, tickDelta, matrices, vertexConsumers, light);
            renderHeadDisplay(displayDoll, matrices, vertexConsumers, light, overlay);
        }
    }

    private static void renderSideDisplay(DisplayDollBlockEntity entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_1799 stack = entity.getDisplayStack(DisplayDollBlockEntity.SIDE_SLOT);
        if (stack.method_7960()) {
            return;
        }

        // The side item is rendered by wrapping the stack in a temporary chibi block entity on
        // every frame.
        ChibiDollBlockEntity be = ChibiDollRenderer.createItemBlockEntity(stack);

        matrices.method_22903();
        applyDisplayRootTransform(entity, matrices);

        double bob = 0.0D;
        if (entity.method_10997() != null) {
            // This is 0.1 · sin(2π·t/80), where t is world time plus the partial tick. At t = 20
            // the sine is 1 and bob is +0.1; at t = 60 bob is -0.1; at t = 80 it is back to 0.
            bob = FLOAT_DISTANCE * Math.sin(((entity.method_10997().method_8510() + tickDelta) * Math.PI / FLOAT_PERIOD_TICKS) * 2.0D);
        }
        matrices.method_22904(SIDE_OFFSET, SIDE_BASE_Y_OFFSET + entity.getSideYOffset() + bob, FORWARD_OFFSET);

        // The finally block calls clearItemMode even if rendering throws, so the side mode set
        // here does not carry over to later chibi renders.
        ChibiDollRenderer.pushDisplaySideMode();
        try {
            class_310.method_1551().method_31975().method_23077(be, matrices, vertexConsumers, light, class_4608.field_21444);
        } finally {
            ChibiDollRenderer.clearItemMode();
        }

        matrices.method_22909();
    }

    private static void renderHeadDisplay(DisplayDollBlockEntity entity, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        class_1799 stack = entity.getDisplayStack(DisplayDollBlockEntity.HEAD_SLOT);
        if (stack.method_7960()) {
            return;
        }

        PlayerDollPose pose = entity.getPose();
        PlayerDollRenderer.ResolvedSkin resolvedSkin = PlayerDollRenderer.resolveSkin(
            entity.getProfile(),
            entity.getCustomSkinUrl(),
            entity.isCustomSkinSlim(),
            entity.getCustomSkinData()
        );
        // A fresh model is built and posed with the doll's arm type and pose only so that its head
        // part's transform can be read.
        class_591<class_1309> model = PlayerDollRenderer.createPlayerModel(resolvedSkin.slimModel());
        PlayerDollRenderer.applyPose(model, pose, resolvedSkin.slimModel());

        matrices.method_22903();
        applyDisplayRootTransform(entity, matrices);
        PlayerDollRenderer.applyModelRotation(matrices, pose);
        PlayerDollRenderer.applyRootPose(matrices, pose);
        // After the doll's rotation and root pose, the stack is turned 180 degrees and moved into
        // the posed head part, so the head equipment follows head turns.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0F));
        model.field_3398.method_22703(matrices);
        ChibiDollHeadEquipment.render(stack, matrices, vertexConsumers, light, overlay);
        matrices.method_22909();
    }

    private static void applyDisplayRootTransform(DisplayDollBlockEntity entity, class_4587 matrices) {
        PlayerDollPose pose = entity.getPose();
        class_2680 state = entity.method_11010();
        // Falls back to north when the state is missing or has no FACING property.
        class_2350 facing = state != null && state.method_28498(PlayerDollBlock.FACING) ? state.method_11654(PlayerDollBlock.FACING) : class_2350.field_11043;

        // 1.1 + 0.05 puts the doll's root 1.15 blocks above the block origin, after the move to
        // the block's horizontal centre.
        double baseY = BLOCK_STANDING_BASE_Y + BLOCK_STANDING_FOOT_CLEARANCE_Y;
        matrices.method_22904(0.5D, baseY, 0.5D);
        // Rotating by the negated horizontal angle of the facing turns the doll toward it. Pose
        // offsets applied after this move along the doll's own axes, and because they come before
        // the scale they stay in block units.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-facing.method_10144()));
        matrices.method_46416(pose.offsetX, pose.offsetY, pose.offsetZ);

        float blockScale = BLOCK_DOLL_SCALE * pose.modelScale;
        // Width and flatten factors are clamped to PlayerDollPose's ranges, but modelScale is not.
        // For example, modelScale 1, widthScale 1.2 and flattenY 0.5, if within range, give an X/Z
        // scale of 0.984 and a Y scale of 0.41.
        float widthScale = class_3532.method_15363(pose.widthScale, PlayerDollPose.MIN_WIDTH_SCALE, PlayerDollPose.MAX_WIDTH_SCALE);
        float flattenY = class_3532.method_15363(pose.flattenY, PlayerDollPose.MIN_FLATTEN_Y, PlayerDollPose.MAX_FLATTEN_Y);
        matrices.method_22905(blockScale * widthScale, blockScale * flattenY, blockScale * widthScale);
    }
}
