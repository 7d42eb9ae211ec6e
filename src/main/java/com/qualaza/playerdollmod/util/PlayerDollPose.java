/*
 * Holds one adjustable doll pose as public float fields: overall and per-part scales, two shape
 * factors, pitch/yaw/roll angles, per-part offsets and a whole-doll offset. writeNbt, readNbt and
 * copyFrom all run clampPose, so a saved, loaded or copied pose has its scales, shape factors and
 * offsets pulled into the ranges declared by the constants. Angle fields pass through clampPose
 * unchanged. Static factories build sitting and standing presets on top of the default field
 * values.
 */
package com.qualaza.playerdollmod.util;

import net.minecraft.class_2487;
import net.minecraft.class_3532;

public class PlayerDollPose {
    public static final float MIN_PART_ROTATION = -(float) Math.PI;
    public static final float MAX_PART_ROTATION = (float) Math.PI;
    /**
     * Lower and upper limit for modelScale under clampModelScale; for example a stored 2.0 comes
     * back as 1.6 and 0.2 as 0.5.
     */
    public static final float MIN_MODEL_SCALE = 0.5F;
    public static final float MAX_MODEL_SCALE = 1.6F;
    /**
     * Shared range for bodyScale, headScale, armScale and legScale; all four are clamped against
     * the same pair.
     */
    public static final float MIN_PART_SCALE = 0.5F;
    public static final float MAX_PART_SCALE = 1.6F;
    /**
     * Range applied to every per-part X and Y offset by clampPartOffsets, so each of the twelve
     * offset fields stays within -8 to 8.
     */
    public static final float MIN_PART_OFFSET = -8.0F;
    public static final float MAX_PART_OFFSET = 8.0F;
    /**
     * Range for flattenY in clampShapeScale; a value of 0.3 is raised to 0.55.
     */
    public static final float MIN_FLATTEN_Y = 0.55F;
    public static final float MAX_FLATTEN_Y = 1.25F;
    /**
     * Range for widthScale in clampShapeScale; for example 2.0 is lowered to 1.45.
     */
    public static final float MIN_WIDTH_SCALE = 0.65F;
    public static final float MAX_WIDTH_SCALE = 1.45F;
    /**
     * Limits used only by clampBodyYaw, which clampPose does not call.
     */
    public static final float MIN_BODY_YAW = -(float) Math.PI;
    public static final float MAX_BODY_YAW = (float) Math.PI;
    /**
     * The whole-doll X and Z offsets share one symmetric range; Y has its own asymmetric range.
     */
    public static final float MIN_OFFSET_XZ = -1.0F;
    public static final float MAX_OFFSET_XZ = 1.0F;
    /**
     * The lower Y bound equals the offsetY that both sitting presets set, so clamping leaves those
     * presets unchanged.
     */
    public static final float MIN_OFFSET_Y = -0.43F;
    public static final float MAX_OFFSET_Y = 1.50F;

    /**
     * Scale fields start at 1.0, and readNbt restores 1.0 when a scale or shape key is absent.
     */
    public float modelScale = 1.0F;
    public float bodyScale = 1.0F;
    public float headScale = 1.0F;
    public float armScale = 1.0F;
    public float legScale = 1.0F;
    // 娃娃整体竖向压扁系数。1.0 = 原始比例；小于 1 越短小。
    public float flattenY = 1.0F;
    // 躯干/头部/四肢左右宽度系数。大于 1 变宽；小于 1 变窄。
    // 默认 1.0 保持原始比例。
    public float widthScale = 1.0F;

    /**
     * Angle fields start at 0.0; clampPose does not limit them, so any stored float survives load
     * and copy.
     */
    public float modelPitch = 0.0F;
    public float modelYaw = 0.0F;
    public float modelRoll = 0.0F;

    public float bodyPitch = 0.0F;
    public float bodyYaw = 0.0F;
    public float bodyRoll = 0.0F;

    public float headYaw = 0.0F;
    public float headPitch = 0.0F;
    public float headRoll = 0.0F;

    public float leftArmPitch = 0.0F;
    public float leftArmYaw = 0.0F;
    public float leftArmRoll = 0.0F;

    public float rightArmPitch = 0.0F;
    public float rightArmYaw = 0.0F;
    public float rightArmRoll = 0.0F;

    public float leftLegPitch = 0.0F;
    public float leftLegYaw = 0.0F;
    public float leftLegRoll = 0.0F;

    public float rightLegPitch = 0.0F;
    public float rightLegYaw = 0.0F;
    public float rightLegRoll = 0.0F;

    /**
     * Per-part X and Y offsets; Z is not kept per part, only for the whole doll.
     */
    public float bodyOffsetX = 0.0F;
    public float bodyOffsetY = 0.0F;
    public float headOffsetX = 0.0F;
    public float headOffsetY = 0.0F;
    public float leftArmOffsetX = 0.0F;
    public float leftArmOffsetY = 0.0F;
    public float rightArmOffsetX = 0.0F;
    public float rightArmOffsetY = 0.0F;
    public float leftLegOffsetX = 0.0F;
    public float leftLegOffsetY = 0.0F;
    public float rightLegOffsetX = 0.0F;
    public float rightLegOffsetY = 0.0F;

    /**
     * Whole-doll offset, clamped by clampOffsets to ±1 on X and Z and to -0.43..1.50 on Y.
     */
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public float offsetZ = 0.0F;

    /**
     * Clamps this pose in place before writing, so saving also changes the in-memory values of any
     * field that was out of range. Each field is written under a short key, and readNbt must use
     * the same keys to get it back.
     */
    public void writeNbt(class_2487 nbt) {
        clampPose();
        nbt.method_10548("ms", modelScale);
        nbt.method_10548("bsc", bodyScale);
        nbt.method_10548("hsc", headScale);
        nbt.method_10548("asc", armScale);
        nbt.method_10548("lsc", legScale);
        nbt.method_10548("fy", flattenY);
        nbt.method_10548("ws", widthScale);
        nbt.method_10548("mp", modelPitch);
        nbt.method_10548("my", modelYaw);
        nbt.method_10548("mr", modelRoll);
        nbt.method_10548("bp", bodyPitch);
        nbt.method_10548("by", bodyYaw);
        nbt.method_10548("br", bodyRoll);
        nbt.method_10548("hy", headYaw);
        nbt.method_10548("hp", headPitch);
        nbt.method_10548("hr", headRoll);
        nbt.method_10548("lap", leftArmPitch);
        nbt.method_10548("lay", leftArmYaw);
        nbt.method_10548("lar", leftArmRoll);
        nbt.method_10548("rap", rightArmPitch);
        nbt.method_10548("ray", rightArmYaw);
        nbt.method_10548("rar", rightArmRoll);
        nbt.method_10548("llp", leftLegPitch);
        nbt.method_10548("lly", leftLegYaw);
        nbt.method_10548("llr", leftLegRoll);
        nbt.method_10548("rlp", rightLegPitch);
        nbt.method_10548("rly", rightLegYaw);
        nbt.method_10548("rlr", rightLegRoll);
        nbt.method_10548("box", bodyOffsetX);
        nbt.method_10548("boy", bodyOffsetY);
        nbt.method_10548("hox", headOffsetX);
        nbt.method_10548("hoy", headOffsetY);
        nbt.method_10548("laox", leftArmOffsetX);
        nbt.method_10548("laoy", leftArmOffsetY);
        nbt.method_10548("raox", rightArmOffsetX);
        nbt.method_10548("raoy", rightArmOffsetY);
        nbt.method_10548("llox", leftLegOffsetX);
        nbt.method_10548("lloy", leftLegOffsetY);
        nbt.method_10548("rlox", rightLegOffsetX);
        nbt.method_10548("rloy", rightLegOffsetY);
        nbt.method_10548("ox", offsetX);
        nbt.method_10548("oy", offsetY);
        nbt.method_10548("oz", offsetZ);
    }

    /**
     * Each field is read back under the key writeNbt uses. Where a presence check guards the read,
     * an absent key gives 1.0 for scales and shape factors and 0.0 for angles and offsets.
     */
    public void readNbt(class_2487 nbt) {
        modelScale = nbt.method_10545("ms") ? nbt.method_10583("ms") : 1.0F;
        bodyScale = nbt.method_10545("bsc") ? nbt.method_10583("bsc") : 1.0F;
        headScale = nbt.method_10545("hsc") ? nbt.method_10583("hsc") : 1.0F;
        armScale = nbt.method_10545("asc") ? nbt.method_10583("asc") : 1.0F;
        legScale = nbt.method_10545("lsc") ? nbt.method_10583("lsc") : 1.0F;
        flattenY = nbt.method_10545("fy") ? nbt.method_10583("fy") : 1.0F;
        widthScale = nbt.method_10545("ws") ? nbt.method_10583("ws") : 1.0F;
        modelPitch = nbt.method_10545("mp") ? nbt.method_10583("mp") : 0.0F;
        modelYaw = nbt.method_10545("my") ? nbt.method_10583("my") : 0.0F;
        modelRoll = nbt.method_10545("mr") ? nbt.method_10583("mr") : 0.0F;
        bodyPitch = nbt.method_10545("bp") ? nbt.method_10583("bp") : 0.0F;
        bodyYaw = nbt.method_10583("by");
        bodyRoll = nbt.method_10545("br") ? nbt.method_10583("br") : 0.0F;
        headYaw = nbt.method_10583("hy");
        headPitch = nbt.method_10583("hp");
        headRoll = nbt.method_10545("hr") ? nbt.method_10583("hr") : 0.0F;
        leftArmPitch = nbt.method_10583("lap");
        leftArmYaw = nbt.method_10545("lay") ? nbt.method_10583("lay") : 0.0F;
        leftArmRoll = nbt.method_10583("lar");
        rightArmPitch = nbt.method_10583("rap");
        rightArmYaw = nbt.method_10545("ray") ? nbt.method_10583("ray") : 0.0F;
        rightArmRoll = nbt.method_10583("rar");
        leftLegPitch = nbt.method_10583("llp");
        leftLegYaw = nbt.method_10583("lly");
        leftLegRoll = nbt.method_10545("llr") ? nbt.method_10583("llr") : 0.0F;
        rightLegPitch = nbt.method_10583("rlp");
        rightLegYaw = nbt.method_10583("rly");
        rightLegRoll = nbt.method_10545("rlr") ? nbt.method_10583("rlr") : 0.0F;
        bodyOffsetX = nbt.method_10545("box") ? nbt.method_10583("box") : 0.0F;
        bodyOffsetY = nbt.method_10545("boy") ? nbt.method_10583("boy") : 0.0F;
        headOffsetX = nbt.method_10545("hox") ? nbt.method_10583("hox") : 0.0F;
        headOffsetY = nbt.method_10545("hoy") ? nbt.method_10583("hoy") : 0.0F;
        leftArmOffsetX = nbt.method_10545("laox") ? nbt.method_10583("laox") : 0.0F;
        leftArmOffsetY = nbt.method_10545("laoy") ? nbt.method_10583("laoy") : 0.0F;
        rightArmOffsetX = nbt.method_10545("raox") ? nbt.method_10583("raox") : 0.0F;
        rightArmOffsetY = nbt.method_10545("raoy") ? nbt.method_10583("raoy") : 0.0F;
        leftLegOffsetX = nbt.method_10545("llox") ? nbt.method_10583("llox") : 0.0F;
        leftLegOffsetY = nbt.method_10545("lloy") ? nbt.method_10583("lloy") : 0.0F;
        rightLegOffsetX = nbt.method_10545("rlox") ? nbt.method_10583("rlox") : 0.0F;
        rightLegOffsetY = nbt.method_10545("rloy") ? nbt.method_10583("rloy") : 0.0F;
        offsetX = nbt.method_10583("ox");
        offsetY = nbt.method_10545("oy") ? nbt.method_10583("oy") : 0.0F;
        offsetZ = nbt.method_10583("oz");
        // Clamping after every field is assigned keeps out-of-range stored data out of the live
        // pose; for example a stored "ws" of 0.4 becomes 0.65.
        clampPose();
    }

    /**
     * Clamps X and Z with one shared range and Y with its own; offsetY of 2.0 becomes 1.50 and
     * offsetX of -3.0 becomes -1.0.
     */
    public void clampOffsets() {
        offsetX = class_3532.method_15363(offsetX, MIN_OFFSET_XZ, MAX_OFFSET_XZ);
        offsetY = class_3532.method_15363(offsetY, MIN_OFFSET_Y, MAX_OFFSET_Y);
        offsetZ = class_3532.method_15363(offsetZ, MIN_OFFSET_XZ, MAX_OFFSET_XZ);
    }

    /**
     * Callers that need bodyYaw limited to ±π must call this themselves, since clampPose and
     * therefore writeNbt, readNbt and copyFrom leave bodyYaw as stored.
     */
    public void clampBodyYaw() {
        bodyYaw = class_3532.method_15363(bodyYaw, MIN_BODY_YAW, MAX_BODY_YAW);
    }

    /**
     * Clamps only the overall scale; the per-part scales are handled separately by
     * clampPartScales.
     */
    public void clampModelScale() {
        modelScale = class_3532.method_15363(modelScale, MIN_MODEL_SCALE, MAX_MODEL_SCALE);
    }

    /**
     * Each part scale is clamped on its own, so a headScale of 1.8 becomes 1.6 while the other
     * part scales keep their values.
     */
    public void clampPartScales() {
        bodyScale = class_3532.method_15363(bodyScale, MIN_PART_SCALE, MAX_PART_SCALE);
        headScale = class_3532.method_15363(headScale, MIN_PART_SCALE, MAX_PART_SCALE);
        armScale = class_3532.method_15363(armScale, MIN_PART_SCALE, MAX_PART_SCALE);
        legScale = class_3532.method_15363(legScale, MIN_PART_SCALE, MAX_PART_SCALE);
    }

    /**
     * Clamps all twelve per-part offsets to the shared ±8 range; for example leftArmOffsetY of
     * 10.0 becomes 8.0.
     */
    public void clampPartOffsets() {
        bodyOffsetX = class_3532.method_15363(bodyOffsetX, MIN_PART_OFFSET, MAX_PART_OFFSET);
        bodyOffsetY = class_3532.method_15363(bodyOffsetY, MIN_PART_OFFSET, MAX_PART_OFFSET);
        headOffsetX = class_3532.method_15363(headOffsetX, MIN_PART_OFFSET, MAX_PART_OFFSET);
        headOffsetY = class_3532.method_15363(headOffsetY, MIN_PART_OFFSET, MAX_PART_OFFSET);
        leftArmOffsetX = class_3532.method_15363(leftArmOffsetX, MIN_PART_OFFSET, MAX_PART_OFFSET);
        leftArmOffsetY = class_3532.method_15363(leftArmOffsetY, MIN_PART_OFFSET, MAX_PART_OFFSET);
        rightArmOffsetX = class_3532.method_15363(rightArmOffsetX, MIN_PART_OFFSET, MAX_PART_OFFSET);
        rightArmOffsetY = class_3532.method_15363(rightArmOffsetY, MIN_PART_OFFSET, MAX_PART_OFFSET);
        leftLegOffsetX = class_3532.method_15363(leftLegOffsetX, MIN_PART_OFFSET, MAX_PART_OFFSET);
        leftLegOffsetY = class_3532.method_15363(leftLegOffsetY, MIN_PART_OFFSET, MAX_PART_OFFSET);
        rightLegOffsetX = class_3532.method_15363(rightLegOffsetX, MIN_PART_OFFSET, MAX_PART_OFFSET);
        rightLegOffsetY = class_3532.method_15363(rightLegOffsetY, MIN_PART_OFFSET, MAX_PART_OFFSET);
    }

    /**
     * Clamps the two shape factors, each against its own bounds.
     */
    public void clampShapeScale() {
        flattenY = class_3532.method_15363(flattenY, MIN_FLATTEN_Y, MAX_FLATTEN_Y);
        widthScale = class_3532.method_15363(widthScale, MIN_WIDTH_SCALE, MAX_WIDTH_SCALE);
    }

    /**
     * Called by clampPose, but its body is empty, so leg angles keep whatever value they had.
     */
    public void clampLegAngles() {
        // 腿部角度不做限制。
    }

    /**
     * Also called by clampPose and also empty, so part angles keep whatever value they had.
     */
    public void clampPartAngles() {
        // 部件角度不做限制。
    }

    /**
     * Each step touches a distinct set of fields, so the order of the calls does not change the
     * result. bodyYaw and all pitch, yaw and roll angles are left as they are.
     */
    public void clampPose() {
        clampModelScale();
        clampPartScales();
        clampPartOffsets();
        clampShapeScale();
        clampOffsets();
        clampPartAngles();
        clampLegAngles();
    }

    /**
     * Copies every field of other onto this pose and then clamps, so the copy can differ from
     * other wherever other held out-of-range scales or offsets. A null other throws a
     * NullPointerException on the first read.
     */
    public void copyFrom(PlayerDollPose other) {
        modelScale = other.modelScale;
        bodyScale = other.bodyScale;
        headScale = other.headScale;
        armScale = other.armScale;
        legScale = other.legScale;
        flattenY = other.flattenY;
        widthScale = other.widthScale;
        modelPitch = other.modelPitch;
        modelYaw = other.modelYaw;
        modelRoll = other.modelRoll;
        bodyPitch = other.bodyPitch;
        bodyYaw = other.bodyYaw;
        bodyRoll = other.bodyRoll;
        headYaw = other.headYaw;
        headPitch = other.headPitch;
        headRoll = other.headRoll;
        leftArmPitch = other.leftArmPitch;
        leftArmYaw = other.leftArmYaw;
        leftArmRoll = other.leftArmRoll;
        rightArmPitch = other.rightArmPitch;
        rightArmYaw = other.rightArmYaw;
        rightArmRoll = other.rightArmRoll;
        leftLegPitch = other.leftLegPitch;
        leftLegYaw = other.leftLegYaw;
        leftLegRoll = other.leftLegRoll;
        rightLegPitch = other.rightLegPitch;
        rightLegYaw = other.rightLegYaw;
        rightLegRoll = other.rightLegRoll;
        bodyOffsetX = other.bodyOffsetX;
        bodyOffsetY = other.bodyOffsetY;
        headOffsetX = other.headOffsetX;
        headOffsetY = other.headOffsetY;
        leftArmOffsetX = other.leftArmOffsetX;
        leftArmOffsetY = other.leftArmOffsetY;
        rightArmOffsetX = other.rightArmOffsetX;
        rightArmOffsetY = other.rightArmOffsetY;
        leftLegOffsetX = other.leftLegOffsetX;
        leftLegOffsetY = other.leftLegOffsetY;
        rightLegOffsetX = other.rightLegOffsetX;
        rightLegOffsetY = other.rightLegOffsetY;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        offsetZ = other.offsetZ;
        clampPose();
    }

    /**
     * Turns both legs to -1.57 pitch, opens them with leg yaws of 0.2 and -0.4, and lowers the
     * doll to the minimum Y offset. All other fields keep their defaults.
     */
    public static PlayerDollPose createSitting() {
        PlayerDollPose p = new PlayerDollPose();
        p.leftLegPitch = -1.57F;
        p.rightLegPitch = -1.57F;
        p.leftLegYaw = 0.2F;
        p.rightLegYaw = -0.4F;
        // This value sits exactly at MIN_OFFSET_Y, so the clampPose call below keeps it.
        p.offsetY = -0.43F;
        p.clampPose();
        return p;
    }

    /**
     * Each value assigned here equals the field's default, so the result matches a freshly
     * constructed pose.
     */
    public static PlayerDollPose createStanding() {
        PlayerDollPose p = new PlayerDollPose();
        p.leftLegPitch = 0.0F;
        p.rightLegPitch = 0.0F;
        p.leftLegYaw = 0.0F;
        p.rightLegYaw = 0.0F;
        p.offsetY = 0.0F;
        p.clampPose();
        return p;
    }

    /**
     * Matches createSitting except for slightly wider leg yaws of 0.25 and -0.45.
     */
    public static PlayerDollPose createChibiSitting() {
        PlayerDollPose p = new PlayerDollPose();
        p.leftLegPitch = -1.57F;
        p.rightLegPitch = -1.57F;
        p.leftLegYaw = 0.25F;
        p.rightLegYaw = -0.45F;
        p.offsetY = -0.43F;
        // These scale and shape assignments repeat the default of 1.0, so they do not change the
        // resulting pose.
        p.modelScale = 1.0F;
        p.bodyScale = 1.0F;
        p.headScale = 1.0F;
        p.armScale = 1.0F;
        p.legScale = 1.0F;
        p.flattenY = 1.0F;
        p.widthScale = 1.0F;
        p.clampPose();
        return p;
    }
}
