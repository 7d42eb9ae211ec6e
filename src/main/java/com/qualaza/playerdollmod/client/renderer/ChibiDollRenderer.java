/*
 * Draws player dolls in a chibi style, with the head scaled up and the body, arms, legs and cape
 * scaled down, both as placed blocks and as item renders. For a placed block, method_3569 centres
 * the doll on the block, turns it to the block's FACING value and applies the pose's offsets and
 * scales. For an item, it instead reads per-thread mode state that callers set through the push
 * methods and later wipe with clearItemMode. Both paths then apply the shared pose helpers of
 * PlayerDollRenderer and draw the model one part group at a time, each group made visible on its
 * own and scaled inside its own push and pop. createItemBlockEntity builds the world-less block
 * entity that method_3569 treats as an item.
 */
package com.qualaza.playerdollmod.client.renderer;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.util.PlayerDollItemData;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.mojang.authlib.GameProfile;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_471;
import net.minecraft.class_5614;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.minecraft.class_827;
import net.minecraft.class_898;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class ChibiDollRenderer implements class_827<PlayerDollBlockEntity> {
    /**
     * Head groups are drawn at 1.4 and everything else at 0.55; under the block scale of 0.72 with
     * modelScale 1, that is about 1.008 and 0.396 of normal size.
     */
    private static final float HEAD_SCALE = 1.4f;   // 头部更大
    private static final float BODY_SCALE = 0.55f;  // 身体/四肢更小
    /**
     * Multiplies each group's scale for the outer skin layer, e.g. head 1.4 × 1.01 = 1.414, so the
     * overlay sits just outside the base surfaces instead of on them.
     */
    private static final float OUTER_LAYER_SCALE = 1.01f;
    /**
     * Used only on the block path, multiplied by pose.modelScale.
     */
    private static final float BLOCK_DOLL_SCALE = 0.72f;
    /**
     * These two add up to baseY = 0.8 blocks, which sets the doll origin and is also passed to the
     * name-tag renderer.
     */
    private static final double BLOCK_STANDING_BASE_Y = 0.75;
    private static final double BLOCK_STANDING_FOOT_CLEARANCE_Y = 0.05;

    /**
     * These names share CURRENT_ITEM_MODE with enum names stored by pushItemMode, so they must not
     * equal any enum constant name that applyItemTransformByMode compares against.
     */
    private static final String HEAD_EQUIPPED_MODE = "HEAD_EQUIPPED";
    private static final String TRINKET_FLOAT_MODE = "TRINKET_FLOAT";
    private static final String DISPLAY_SIDE_MODE = "DISPLAY_SIDE";
    private static final float DISPLAY_SIDE_MODE_PITCH_DEGREES = 0f;

    /**
     * Per-thread render context read only by applyItemTransformByMode. A thread that never pushes
     * sees mode "NONE", no back view, and null yaw and zoom, which select the default values.
     */
    private static final ThreadLocal<String> CURRENT_ITEM_MODE = ThreadLocal.withInitial(() -> "NONE");
    private static final ThreadLocal<Boolean> CURRENT_ITEM_FRAME_BACK_VIEW = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Float> CURRENT_GUI_PREVIEW_YAW = new ThreadLocal<>();
    private static final ThreadLocal<Float> CURRENT_GUI_PREVIEW_ZOOM = new ThreadLocal<>();

    /**
     * Kept only to pass to the name-tag renderer for placed blocks.
     */
    private final class_327 textRenderer;
    private final class_898 entityRenderDispatcher;

    public ChibiDollRenderer(class_5614.class_5615 ctx) {
        this.textRenderer = ctx.method_32143();
        this.entityRenderDispatcher = ctx.method_43334();
    }

    /**
     * Stores the enum constant's name, so mode strings such as "GUI" or "FIXED" match by name. Any
     * non-enum argument, null included, sets "NONE" and so gives the default transform.
     */
    public static void pushItemMode(Object mode) {
        if (mode instanceof Enum<?> e) {
            CURRENT_ITEM_MODE.set(e.name());
        } else {
            CURRENT_ITEM_MODE.set("NONE");
        }
    }

    /**
     * Resets all four thread-locals together; call it after an item render so the next item drawn
     * on this thread does not inherit a mode, back view, yaw or zoom.
     */
    public static void clearItemMode() {
        CURRENT_ITEM_MODE.remove();
        CURRENT_ITEM_FRAME_BACK_VIEW.remove();
        CURRENT_GUI_PREVIEW_YAW.remove();
        CURRENT_GUI_PREVIEW_ZOOM.remove();
    }

    /**
     * Read only in "FIXED" mode, where true gives yaw 0 instead of 180.
     */
    public static void pushItemFrameBackView(boolean backView) {
        CURRENT_ITEM_FRAME_BACK_VIEW.set(backView);
    }

    public static void pushHeadEquippedMode() {
        CURRENT_ITEM_MODE.set(HEAD_EQUIPPED_MODE);
    }

    public static void pushTrinketFloatMode() {
        CURRENT_ITEM_MODE.set(TRINKET_FLOAT_MODE);
    }

    public static void pushDisplaySideMode() {
        CURRENT_ITEM_MODE.set(DISPLAY_SIDE_MODE);
    }

    static float displaySideModePitchDegrees() {
        return DISPLAY_SIDE_MODE_PITCH_DEGREES;
    }

    /**
     * The block entity sits at a fixed origin position and has no world, which is how method_3569
     * knows to take the item path.
     */
    public static ChibiDollBlockEntity createItemBlockEntity(class_1799 stack) {
        ChibiDollBlockEntity be = new ChibiDollBlockEntity(class_2338.field_10980, PlayerDollMod.CHIBI_DOLL_BLOCK.method_9564());
        class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
        // With block-entity data on the stack, all doll state comes from that NBT; otherwise only
        // a player name and the chibi sitting pose are set.
        if (blockEntityData != null) {
            be.loadFromItemNbt(blockEntityData.method_57461());
        } else {
            String playerName = PlayerDollItemData.getPlayerName(stack);
            // A blank name falls back to "T_alex".
            if (!playerName.isBlank()) {
                be.setPlayerName(playerName);
            } else {
                be.setPlayerName("T_alex");
            }
            be.setPose(PlayerDollPose.createChibiSitting());
        }
        return be;
    }

    /**
     * Replaces the GUI default yaw of -16 degrees; clearGuiPreviewYaw restores it without touching
     * the mode.
     */
    public static void pushGuiPreviewYaw(float yawDegrees) {
        CURRENT_GUI_PREVIEW_YAW.set(yawDegrees);
    }

    public static void clearGuiPreviewYaw() {
        CURRENT_GUI_PREVIEW_YAW.remove();
    }

    /**
     * Read only in "GUI" mode, where it recentres the doll at (0.5, 0.5) and multiplies the scale,
     * e.g. zoom 2 gives 0.62 × 2 = 1.24.
     */
    public static void pushGuiPreviewZoom(float zoomFactor) {
        CURRENT_GUI_PREVIEW_ZOOM.set(zoomFactor);
    }

    public static void clearGuiPreviewZoom() {
        CURRENT_GUI_PREVIEW_ZOOM.remove();
    }

    @Override
    public void method_3569(PlayerDollBlockEntity entity, float tickDelta, class_4587 matrices,
                            class_4597 vertexConsumers, int light, int overlay) {
        GameProfile profile = entity.getProfile();
        PlayerDollPose pose = entity.getPose();
        // An entity with no world, such as the one from createItemBlockEntity, takes the item path
        // and gets no name tag.
        boolean isItem = entity.method_10997() == null;

        PlayerDollRenderer.ResolvedSkin resolvedSkin = PlayerDollRenderer.resolveSkin(
                profile,
                entity.getCustomSkinUrl(),
                entity.isCustomSkinSlim(),
                entity.getCustomSkinData()
        );
        // The slim flag from the resolved skin picks the arm width, and applyPose is later given
        // the same flag.
        class_591<class_1309> model = PlayerDollRenderer.createPlayerModel(resolvedSkin.slimModel());

        double baseY = BLOCK_STANDING_BASE_Y + BLOCK_STANDING_FOOT_CLEARANCE_Y;
        // Everything up to the matching pop, including the per-group pushes, stays inside this
        // entry.
        matrices.method_22903();
        if (isItem) {
            applyItemTransformByMode(matrices, pose.modelScale, pose.flattenY, pose.widthScale);
        } else {
            class_2680 state = entity.method_11010();
            // Falls back to field_11043 when the state is null or lacks FACING.
            class_2350 facing = state != null && state.method_28498(PlayerDollBlock.FACING)
                    ? state.method_11654(PlayerDollBlock.FACING)
                    : class_2350.field_11043;
            // Order matters: move to the block centre, rotate by facing, then apply the pose
            // offsets so they turn with the facing, and scale last so the offsets are not scaled.
            matrices.method_22904(0.5, baseY, 0.5);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-facing.method_10144()));
            matrices.method_46416(pose.offsetX, pose.offsetY, pose.offsetZ);
            // Width and flatten are clamped to the PlayerDollPose limits but modelScale is not;
            // e.g. modelScale 1, width 1.2 and flatten 0.8 give (0.864, 0.576, 0.864), provided
            // those values are in range.
            float blockScale = BLOCK_DOLL_SCALE * pose.modelScale;
            float widthScale = class_3532.method_15363(pose.widthScale, PlayerDollPose.MIN_WIDTH_SCALE, PlayerDollPose.MAX_WIDTH_SCALE);
            float flattenY = class_3532.method_15363(pose.flattenY, PlayerDollPose.MIN_FLATTEN_Y, PlayerDollPose.MAX_FLATTEN_Y);
            matrices.method_22905(blockScale * widthScale, blockScale * flattenY, blockScale * widthScale);
        }

        // Both paths share these steps, so the pose rotation and root pose are applied on top of
        // the item or block placement.
        PlayerDollRenderer.applyModelRotation(matrices, pose);
        PlayerDollRenderer.applyRootPose(matrices, pose);
        // Flips the model 180 degrees about the same axis used for pitch, before the part angles
        // are set.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180f));
        PlayerDollRenderer.applyPose(model, pose, resolvedSkin.slimModel());
        // A hidden cape yields a null texture, which makes renderChibiCape skip drawing.
        class_2960 capeTexture = entity.isCapeVisible() ? resolvedSkin.capeTexture() : null;
        // Seeded by the block position, so every item copy shares the fixed origin position set in
        // createItemBlockEntity.
        float capeSwing = PlayerDollRenderer.computeCapeSwing(
                tickDelta,
                entity.method_11016().method_10263(),
                entity.method_11016().method_10264(),
                entity.method_11016().method_10260()
        );
        renderChibiModel(model, matrices, vertexConsumers, light, overlay, resolvedSkin.texture(), capeTexture, capeSwing, pose);

        matrices.method_22909();

        // Runs after the pop, so it gets the block-space stack plus baseY, BLOCK_DOLL_SCALE and
        // HEAD_SCALE rather than the doll transform.
        if (!isItem) {
            PlayerDollRenderer.renderNameTag(entity, matrices, vertexConsumers, light, textRenderer, entityRenderDispatcher,
                    baseY, BLOCK_DOLL_SCALE, HEAD_SCALE);
        }
    }

    @Override
    public boolean method_3563(PlayerDollBlockEntity entity) {
        // True only for a non-null name tag with some non-whitespace text.
        return entity.getNameTag() != null && !entity.getNameTag().isBlank();
    }

    /**
     * Draws the base layer, then the outer layer, then the cape; each step sets the part
     * visibility it needs before drawing.
     */
    private void renderChibiModel(class_591<class_1309> model, class_4587 matrices,
                                   class_4597 vertexConsumers, int light, int overlay,
                                   class_2960 texture, class_2960 capeTexture, float capeSwing, PlayerDollPose pose) {
        renderChibiBaseLayer(model, matrices, vertexConsumers, light, overlay, texture, pose);
        renderChibiOuterLayer(model, matrices, vertexConsumers, light, overlay, texture, pose);
        renderChibiCape(model, matrices, vertexConsumers, light, overlay, capeTexture, capeSwing);
    }

    private void renderChibiCape(class_591<class_1309> model, class_4587 matrices,
                                 class_4597 vertexConsumers, int light, int overlay,
                                 class_2960 capeTexture, float capeSwing) {
        // A null texture draws nothing and leaves the stack untouched.
        if (capeTexture == null) {
            return;
        }

        matrices.method_22903();
        matrices.method_22905(BODY_SCALE, BODY_SCALE, BODY_SCALE);
        PlayerDollRenderer.renderCape(model, matrices, vertexConsumers, light, overlay, capeTexture, capeSwing);
        matrices.method_22909();
    }

    private void renderChibiBaseLayer(class_591<class_1309> model, class_4587 matrices,
                                      class_4597 vertexConsumers, int light, int overlay,
                                      class_2960 texture, PlayerDollPose pose) {
        // Each group is a full-model render with only its parts visible, done inside its own push
        // and pop, so one group's scale never carries into the next.
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(texture));

        // Each setBasePartsVisible call sets all six base flags, so the previous group is hidden
        // automatically; the following call hides every outer part for this whole pass.
        setBasePartsVisible(model, false, true, false, false, false, false);
        setOuterPartsVisible(model, false, false, false, false, false, false);
        matrices.method_22903();
        matrices.method_22905(BODY_SCALE, BODY_SCALE, BODY_SCALE);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();

        setBasePartsVisible(model, false, false, true, true, false, false);
        matrices.method_22903();
        matrices.method_22905(BODY_SCALE, BODY_SCALE, BODY_SCALE);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();

        setBasePartsVisible(model, false, false, false, false, true, true);
        matrices.method_22903();
        matrices.method_22905(BODY_SCALE, BODY_SCALE, BODY_SCALE);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();

        // The head goes last at HEAD_SCALE and is the only base part still visible when the method
        // returns.
        setBasePartsVisible(model, true, false, false, false, false, false);
        matrices.method_22903();
        matrices.method_22905(HEAD_SCALE, HEAD_SCALE, HEAD_SCALE);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();
    }

    private void renderChibiOuterLayer(class_591<class_1309> model, class_4587 matrices,
                                       class_4597 vertexConsumers, int light, int overlay,
                                       class_2960 texture, PlayerDollPose pose) {
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(texture));

        // Hides all base parts first because the base pass left the head visible; without this,
        // the head would be drawn again at the outer scale.
        setBasePartsVisible(model, false, false, false, false, false, false);
        setOuterPartsVisible(model, false, true, false, false, false, false);
        matrices.method_22903();
        // Body, arms and legs all use 0.55 × 1.01 = 0.5555.
        float bodyOuterScale = BODY_SCALE * OUTER_LAYER_SCALE;
        matrices.method_22905(bodyOuterScale, bodyOuterScale, bodyOuterScale);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();

        setOuterPartsVisible(model, false, false, true, true, false, false);
        matrices.method_22903();
        float armOuterScale = BODY_SCALE * OUTER_LAYER_SCALE;
        matrices.method_22905(armOuterScale, armOuterScale, armOuterScale);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();

        setOuterPartsVisible(model, false, false, false, false, true, true);
        matrices.method_22903();
        float legOuterScale = BODY_SCALE * OUTER_LAYER_SCALE;
        matrices.method_22905(legOuterScale, legOuterScale, legOuterScale);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();

        // Ends with only the hat visible, drawn at 1.4 × 1.01 = 1.414.
        setOuterPartsVisible(model, true, false, false, false, false, false);
        matrices.method_22903();
        float headOuterScale = HEAD_SCALE * OUTER_LAYER_SCALE;
        matrices.method_22905(headOuterScale, headOuterScale, headOuterScale);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();
    }

    /**
     * Each call writes the visibility flag of all six parts, so a part not named true is always
     * hidden.
     */
    private static void setBasePartsVisible(class_591<class_1309> model, boolean head, boolean body,
                                            boolean leftArm, boolean rightArm, boolean leftLeg, boolean rightLeg) {
        model.field_3398.field_3665 = head;
        model.field_3391.field_3665 = body;
        model.field_27433.field_3665 = leftArm;
        model.field_3401.field_3665 = rightArm;
        model.field_3397.field_3665 = leftLeg;
        model.field_3392.field_3665 = rightLeg;
    }

    private static void setOuterPartsVisible(class_591<class_1309> model, boolean hat, boolean jacket,
                                             boolean leftSleeve, boolean rightSleeve, boolean leftPants, boolean rightPants) {
        model.field_3394.field_3665 = hat;
        model.field_3483.field_3665 = jacket;
        model.field_3484.field_3665 = leftSleeve;
        model.field_3486.field_3665 = rightSleeve;
        model.field_3482.field_3665 = leftPants;
        model.field_3479.field_3665 = rightPants;
    }

    /**
     * Picks translation, rotation and a per-axis scale from this thread's mode, then multiplies in
     * the pose's modelScale and its clamped width and flatten values.
     */
    private void applyItemTransformByMode(class_4587 matrices, float modelScale, float flattenY, float widthScale) {
        String mode = CURRENT_ITEM_MODE.get();
        boolean showBackInFrame = CURRENT_ITEM_FRAME_BACK_VIEW.get();

        boolean firstPersonLeftHand = "FIRST_PERSON_LEFT_HAND".equals(mode);
        boolean firstPersonRightHand = "FIRST_PERSON_RIGHT_HAND".equals(mode);
        boolean thirdPersonLeftHand = "THIRD_PERSON_LEFT_HAND".equals(mode);
        boolean thirdPersonRightHand = "THIRD_PERSON_RIGHT_HAND".equals(mode);
        // handSign mirrors the hand placement: the first-person left hand gets x = 0.36, yaw 24
        // and roll 8, and the right hand gets x = 0.64, yaw -24 and roll -8.
        float handSign = (firstPersonLeftHand || thirdPersonLeftHand) ? -1f : 1f;

        // These defaults apply to any mode not matched below, including "NONE" and enum names that
        // are not listed.
        double x = 0.5;
        double y = 0.78;
        double z = 0.5;
        float scale = 0.56f;
        float pitch = 0f;
        float yaw = -12f;
        float roll = 0f;

        if (firstPersonLeftHand || firstPersonRightHand) {
            x = 0.5 + 0.14 * handSign;
            y = 0.60;
            z = 0.35;
            scale = 0.40f;
            pitch = -4f;
            yaw = -24f * handSign;
            roll = -8f * handSign;
        } else if (!thirdPersonLeftHand && !thirdPersonRightHand) {
            if ("GROUND".equals(mode)) {
                y = 0.42;
                scale = 0.35f;
                yaw = 0f;
            } else if ("FIXED".equals(mode)) {
                y = 0.72;
                scale = 0.50f;
                yaw = showBackInFrame ? 0f : 180f;
            } else if ("GUI".equals(mode)) {
                y = 0.45;
                scale = 0.62f;
                pitch = 0f;
                yaw = CURRENT_GUI_PREVIEW_YAW.get() != null ? CURRENT_GUI_PREVIEW_YAW.get() : -16f;
                roll = 0f;
                if (CURRENT_GUI_PREVIEW_ZOOM.get() != null) {
                    x = 0.5;
                    y = 0.5;
                    scale *= CURRENT_GUI_PREVIEW_ZOOM.get();
                }
            } else if (HEAD_EQUIPPED_MODE.equals(mode)) {
                // The head, trinket and display-side modes centre the doll at the origin rather
                // than at the block-style (0.5, 0.5) point; head and trinket modes also pitch it
                // 180 degrees.
                x = 0.0;
                y = -0.63;
                z = 0.0;
                scale = 0.25f;
                pitch = 180f;
                yaw = 0f;
            } else if (TRINKET_FLOAT_MODE.equals(mode)) {
                x = 0.0;
                y = 0.0;
                z = 0.0;
                scale = 0.30f;
                pitch = 180f;
                yaw = 0f;
            } else if (DISPLAY_SIDE_MODE.equals(mode)) {
                x = 0.0;
                y = 0.0;
                z = 0.0;
                scale = 0.30f;
                pitch = displaySideModePitchDegrees();
                yaw = 0f;
            }
        } else {
            // In third person, the left hand gets x = 0.38 and yaw 18, and the right hand gets x =
            // 0.62 and yaw -18.
            x = 0.5 + 0.12 * handSign;
            y = 0.64;
            z = 0.46;
            scale = 0.44f;
            yaw = -18f * handSign;
            roll = -6f * handSign;
        }

        float scaleX = scale;
        float scaleY = scale;
        float scaleZ = scale;
        // In GUI mode, height is scaled apart from width. Without zoom, scaleY is 0.58 against
        // 0.62 for X and Z. With zoom, scaleY = scale × 0.9354838, which keeps the same 0.58/0.62
        // ratio, e.g. zoom 2 gives 1.24 by 1.16.
        if ("GUI".equals(mode)) {
            // Reads the client's current screen; a null screen simply fails the instanceof check.
            class_437 gui = class_310.method_1551().field_1755;
            Float previewZoom = CURRENT_GUI_PREVIEW_ZOOM.get();
            if (previewZoom != null) {
                scaleY = scale * 0.9354838f;
            } else {
                scaleY = 0.58f;
            }
            // X and Z narrow to 0.558 only when there is no zoom and the screen is a class_471.
            if (previewZoom == null && gui instanceof class_471) {
                scaleX *= 0.90f;
                scaleZ *= 0.90f;
            }
        }

        // Translation comes first, then pitch, yaw and roll in that order; the scale goes last so
        // it does not change the translation.
        matrices.method_22904(x, y, z);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));

        // modelScale is not clamped; e.g. GUI with no zoom, modelScale 1 and both pose factors 1
        // gives (0.62, 0.58, 0.62).
        float clampedWidthScale = class_3532.method_15363(widthScale, PlayerDollPose.MIN_WIDTH_SCALE, PlayerDollPose.MAX_WIDTH_SCALE);
        float clampedFlattenY = class_3532.method_15363(flattenY, PlayerDollPose.MIN_FLATTEN_Y, PlayerDollPose.MAX_FLATTEN_Y);
        matrices.method_22905(
                scaleX * modelScale * clampedWidthScale,
                scaleY * modelScale * clampedFlattenY,
                scaleZ * modelScale * clampedWidthScale
        );
    }
}
