/*
 * Draws a totem item as a seated chibi player doll in the selected skin, instead of the normal
 * item, when a non-vanilla skin resolves. renderTotem looks up the skin and builds and poses a
 * fresh player model. It then applies the display-mode transform, an optional per-thread GUI zoom
 * and yaw, and a scale, center shift and flip before drawing. Drawing runs an inner pass, then an
 * outer pass. Each pass is split into four groups that hide every part, show a subset and render
 * it at its own scale, so the head comes out larger than the body.
 */
package com.qualaza.playerdollmod.totem;

import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.qualaza.playerdollmod.util.PlayerDollPose;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Vector3f;

public final class TotemDollRenderer {
    private static final float HEAD_SCALE = 1.40f;
    private static final float BODY_SCALE = 0.55f;
    private static final float OUTER_LAYER_SCALE = 1.01f;
    private static final float MESH_TOP_PX = -8.0f;
    private static final float MESH_HIP_PX = 12.0f;
    private static final float SIT_LEG_HALF_THICKNESS_PX = 2.0f;
    private static final float DOLL_TOP_PX = -11.2f;
    private static final float DOLL_BOTTOM_PX = 7.7000003f;
    private static final float DOLL_HEIGHT_UNITS = 0.72f;

    /**
     * Equals DOLL_HEIGHT_UNITS divided by the doll's pixel height in blocks: 7.7 - (-11.2) = 18.9
     * px, 18.9 / 16 = 1.18125, and 0.72 / 1.18125 ≈ 0.6095. This makes the doll exactly 0.72 units
     * tall.
     */
    private static final float DOLL_SCALE = 0.60952383f;
    /**
     * Midpoint of DOLL_TOP_PX and DOLL_BOTTOM_PX in blocks: (-11.2 + 7.7) / 2 = -1.75 px, and
     * -1.75 / 16 = -0.109375. It is applied after DOLL_SCALE, so it shifts the doll by its own
     * vertical center.
     */
    private static final float DOLL_CENTER_Y = -0.109374985f;
    private static final float ITEM_CUBE_CENTER = 0.5f;

    /**
     * Translations are given in sixteenths of a block and rotations in degrees, and the scale is
     * uniform on all axes. For example, GROUND_TRANSFORM's ty of 4.5 becomes 0.28125.
     */
    private static class_804 transform(float rotX, float rotY, float rotZ, float tx, float ty, float tz, float scale) {
        return new class_804(
            new Vector3f(rotX, rotY, rotZ),
            new Vector3f(tx / 16.0f, ty / 16.0f, tz / 16.0f),
            new Vector3f(scale, scale, scale)
        );
    }

    private static final class_804 GUI_TRANSFORM = transform(15.0f, 150.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.9f);
    private static final class_804 GROUND_TRANSFORM = transform(0.0f, 0.0f, 0.0f, 0.0f, 4.5f, 0.0f, 0.5f);
    private static final class_804 FIXED_TRANSFORM = transform(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -2.75f, 1.0f);
    private static final class_804 HEAD_TRANSFORM = transform(0.0f, 0.0f, 0.0f, 0.0f, 14.0f, 0.0f, 1.0f);
    private static final class_804 THIRD_PERSON_TRANSFORM = transform(70.0f, 0.0f, 0.0f, 0.0f, 1.5f, 1.5f, 0.5f);
    private static final class_804 FIRST_PERSON_TRANSFORM = transform(0.0f, 135.0f, 0.0f, 0.0f, 3.25f, 0.0f, 0.5f);

    /**
     * Any mode not listed falls through to FIXED_TRANSFORM. field_4317 is the mode that
     * renderTotem treats as the GUI preview.
     */
    private static class_804 displayTransform(class_811 mode) {
        return switch (mode) {
            case field_4317 -> GUI_TRANSFORM;
            case field_4320, field_4323 -> THIRD_PERSON_TRANSFORM;
            case field_4321, field_4322 -> FIRST_PERSON_TRANSFORM;
            case field_4318 -> GROUND_TRANSFORM;
            case field_4316 -> HEAD_TRANSFORM;
            default -> FIXED_TRANSFORM;
        };
    }

    /**
     * Per-thread yaw override read only for the GUI preview. A value stays set on its thread until
     * clearGuiPreviewYaw, so every later GUI render on that thread also uses it.
     */
    private static final ThreadLocal<Float> PREVIEW_YAW = new ThreadLocal<>();

    /** Zoom factor for the GUI preview only (totem items in the world are untouched). */
    private static final ThreadLocal<Float> PREVIEW_ZOOM = new ThreadLocal<>();

    /**
     * Pair each call with clearGuiPreviewYaw on the same thread once the preview has been drawn.
     */
    public static void pushGuiPreviewYaw(float yawDegrees) {
        PREVIEW_YAW.set(yawDegrees);
    }

    public static void clearGuiPreviewYaw() {
        PREVIEW_YAW.remove();
    }

    /**
     * Pair each call with clearGuiPreviewZoom on the same thread, because the zoom is otherwise
     * kept for later GUI renders.
     */
    public static void pushGuiPreviewZoom(float zoomFactor) {
        PREVIEW_ZOOM.set(zoomFactor);
    }

    public static void clearGuiPreviewZoom() {
        PREVIEW_ZOOM.remove();
    }

    private TotemDollRenderer() {
    }

    /**
     * Returns false without touching the matrices when no skin is selected, the skin is vanilla or
     * it fails to resolve, which leaves the caller to draw the normal item. It returns true after
     * drawing the doll.
     */
    public static boolean renderTotem(class_811 mode, boolean leftHand, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        boolean guiPreview = (mode == class_811.field_4317);
        TotemSkinStore store = TotemSkinStore.getInstance();
        TotemSkin skin = store.renderTarget(guiPreview);
        if (skin == null || skin.isVanilla()) {
            return false;
        }

        TotemSkinStore.ResolvedTotemSkin resolved = store.resolve(skin);
        if (resolved == null) {
            return false;
        }
        // A new model is built and posed on each call, so the part-visibility changes made while
        // drawing never carry over to the next render.
        class_591<class_1309> doll = PlayerDollRenderer.createPlayerModel(resolved.slim());
        PlayerDollRenderer.applyPose(doll, PlayerDollPose.createChibiSitting(), resolved.slim());
        PlayerDollRenderer.applyDollActions(doll, skin.id(), skin.actions().enabled());

        // Paired with method_22909 at the end, so every transform applied below stays local to
        // this doll.
        matrices.method_22903();
        displayTransform(mode).method_23075(leftHand, matrices);
        // Zoom is applied before yaw, and both are applied after the display transform and before
        // the doll's own centering and scaling.
        if (guiPreview) {
            Float zoom = PREVIEW_ZOOM.get();
            if (zoom != null) {
                // Zoom around the GUI-space origin, i.e. the item's own center once the
                // transform below has moved the model into place.
                matrices.method_22905(zoom, zoom, zoom);
            }
            Float yaw = PREVIEW_YAW.get();
            if (yaw != null) {
                matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
            }
        }
        matrices.method_46416(-ITEM_CUBE_CENTER, -ITEM_CUBE_CENTER, -ITEM_CUBE_CENTER);
        matrices.method_46416(ITEM_CUBE_CENTER, ITEM_CUBE_CENTER, ITEM_CUBE_CENTER);
        // Scale comes before the center shift, so DOLL_CENTER_Y is measured in the doll's scaled
        // space.
        matrices.method_22905(DOLL_SCALE, DOLL_SCALE, DOLL_SCALE);
        matrices.method_46416(0.0f, DOLL_CENTER_Y, 0.0f);
        // Entity models are built upside down; flip the doll 180 degrees around Z.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));

        // The blink frame, if any, is picked at draw time, so each call can show eyes open or
        // closed.
        renderChibiDoll(doll, matrices, vertexConsumers, light, overlay, pickTexture(skin, resolved.texture()));

        matrices.method_22909();
        return true;
    }

    /** Swaps in the blink frame while a blinking skin has its eyes closed. */
    private static class_2960 pickTexture(TotemSkin skin, class_2960 texture) {
        // A null texture or a skin without the blink action keeps the base texture. A blink level
        // of zero or less also keeps it, and a missing blink frame falls back to it.
        if (texture == null || !skin.actions().blink()) {
            return texture;
        }
        int level = TotemBlink.blinkLevel();
        if (level <= 0) {
            return texture;
        }
        class_2960 blink = TotemBlink.blinkTexture(texture, level);
        return blink == null ? texture : blink;
    }

    private static void renderChibiDoll(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, class_2960 texture) {
        // One vertex buffer for this texture serves both passes. The inner pass is drawn first,
        // and the outer pass follows on top.
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(texture));
        renderChibiLayer(model, matrices, vertices, light, overlay, false);
        renderChibiLayer(model, matrices, vertices, light, overlay, true);
    }

    private static void renderChibiLayer(class_591<class_1309> model, class_4587 matrices, class_4588 vertices, int light, int overlay, boolean outer) {
        // Outer parts get an extra 1% so they sit just outside the inner ones. For example, the
        // outer head group uses 1.40 × 1.01 = 1.414 and the outer body groups use 0.55 × 1.01 =
        // 0.5555.
        float layerScale = outer ? OUTER_LAYER_SCALE : 1.0F;
        // Each group hides everything first because setPartsVisible only sets one of the two part
        // sets. Without this, parts left visible by the previous group would be drawn again at the
        // wrong scale.
        hideAllParts(model);
        setPartsVisible(model, outer, false, true, false, false, false, false);
        renderGroup(model, matrices, vertices, light, overlay, BODY_SCALE * layerScale);

        hideAllParts(model);
        setPartsVisible(model, outer, false, false, true, true, false, false);
        renderGroup(model, matrices, vertices, light, overlay, BODY_SCALE * layerScale);

        hideAllParts(model);
        setPartsVisible(model, outer, false, false, false, false, true, true);
        renderGroup(model, matrices, vertices, light, overlay, BODY_SCALE * layerScale);

        hideAllParts(model);
        // The head group is drawn last and on its own, so it alone gets HEAD_SCALE.
        setPartsVisible(model, outer, true, false, false, false, false, false);
        renderGroup(model, matrices, vertices, light, overlay, HEAD_SCALE * layerScale);
    }

    /**
     * The scale is applied between paired calls, so it does not build up across the four groups
     * and two passes.
     */
    private static void renderGroup(class_591<class_1309> model, class_4587 matrices, class_4588 vertices, int light, int overlay, float scale) {
        matrices.method_22903();
        matrices.method_22905(scale, scale, scale);
        model.method_60879(matrices, vertices, light, overlay);
        matrices.method_22909();
    }

    /**
     * Sets field_3665 to false on all twelve parts, both the inner set of six and the outer set of
     * six.
     */
    private static void hideAllParts(class_591<class_1309> model) {
        model.field_3398.field_3665 = false;
        model.field_3391.field_3665 = false;
        model.field_27433.field_3665 = false;
        model.field_3401.field_3665 = false;
        model.field_3397.field_3665 = false;
        model.field_3392.field_3665 = false;
        model.field_3394.field_3665 = false;
        model.field_3483.field_3665 = false;
        model.field_3484.field_3665 = false;
        model.field_3486.field_3665 = false;
        model.field_3482.field_3665 = false;
        model.field_3479.field_3665 = false;
    }

    /**
     * outer picks which set of six fields the flags go to. The other set is left untouched, so
     * callers clear it first with hideAllParts.
     */
    private static void setPartsVisible(class_591<class_1309> model, boolean outer, boolean head, boolean body, boolean leftArm, boolean rightArm, boolean leftLeg, boolean rightLeg) {
        if (outer) {
            model.field_3394.field_3665 = head;
            model.field_3483.field_3665 = body;
            model.field_3484.field_3665 = leftArm;
            model.field_3486.field_3665 = rightArm;
            model.field_3482.field_3665 = leftLeg;
            model.field_3479.field_3665 = rightLeg;
        } else {
            model.field_3398.field_3665 = head;
            model.field_3391.field_3665 = body;
            model.field_27433.field_3665 = leftArm;
            model.field_3401.field_3665 = rightArm;
            model.field_3397.field_3665 = leftLeg;
            model.field_3392.field_3665 = rightLeg;
        }
    }
}
