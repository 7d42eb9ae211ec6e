/*
 * Gives a doll an invisible hitbox block for each extra cell it fills, and routes that cell's
 * shape, interaction, breaking and pick requests to the base PlayerDollBlock. Each hitbox state
 * stores its level and horizontal offset from the base, so resolveBasePos can compute the base
 * position from the hitbox alone. Every delegating method first checks that a PlayerDollBlock
 * still sits at that position, and returns an empty shape, empty stack or a default result if not.
 * Removing a hitbox on the server asks PlayerDollBlock.syncHitboxBlocks to rebuild the doll's
 * remaining hitbox cells.
 */
package com.qualaza.playerdollmod.block;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2758;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

public class PlayerDollHitboxBlock extends class_2248 {
    /**
     * Built from the settings constructor and returned by method_53969.
     */
    public static final MapCodec<PlayerDollHitboxBlock> CODEC = method_54094(PlayerDollHitboxBlock::new);
    /**
     * Vertical distance from the base, 0..4, which resolveBasePos subtracts; new states default to
     * 1.
     */
    public static final class_2758 LEVEL = class_2758.method_11867("level", 0, 4);
    /**
     * Horizontal offset from the base, stored encoded as 0..4 and read back through decodeOffset.
     */
    public static final class_2758 OFFSET_X = class_2758.method_11867("offset_x", 0, 4);
    public static final class_2758 OFFSET_Z = class_2758.method_11867("offset_z", 0, 4);

    public PlayerDollHitboxBlock(class_4970.class_2251 settings) {
        super(settings.method_22488());
        method_9590(field_10647.method_11664()
                .method_11657(LEVEL, 1)
                .method_11657(OFFSET_X, 0)
                .method_11657(OFFSET_Z, 0));
    }

    @Override
    public MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // All three properties must be registered here, or the constructor could not set them on
        // the default state.
        builder.method_11667(LEVEL, OFFSET_X, OFFSET_Z);
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Example: a hitbox at (10, 65, 10) with LEVEL 2, OFFSET_X 3 (decoded 1) and OFFSET_Z 1
        // (decoded -1) resolves to a base at (9, 63, 11).
        class_2338 basePos = resolveBasePos(pos, state);
        class_2680 baseState = world.method_8320(basePos);

        // An orphaned hitbox whose base is gone or replaced gets an empty outline.
        if (!(baseState.method_26204() instanceof PlayerDollBlock)) {
            return class_259.method_1073();
        }

        // Level and decoded offsets tell PlayerDollBlock which cell of the doll's full shape to
        // return for this position.
        return PlayerDollBlock.getSectionOutlineShape(
                baseState,
                world,
                basePos,
                state.method_11654(LEVEL),
                decodeOffset(state.method_11654(OFFSET_X)),
                decodeOffset(state.method_11654(OFFSET_Z)));
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        class_2338 basePos = resolveBasePos(pos, state);
        class_2680 baseState = world.method_8320(basePos);

        if (!(baseState.method_26204() instanceof PlayerDollBlock)) {
            return class_259.method_1073();
        }

        // Collision uses the same per-cell lookup as the outline, so the two stay in step.
        return PlayerDollBlock.getSectionCollisionShape(
                baseState,
                world,
                basePos,
                state.method_11654(LEVEL),
                decodeOffset(state.method_11654(OFFSET_X)),
                decodeOffset(state.method_11654(OFFSET_Z)));
    }

    @Override
    protected class_1269 method_55766(
            class_2680 state,
            class_1937 world,
            class_2338 pos,
            class_1657 player,
            class_3965 hit) {
        class_2338 basePos = resolveBasePos(pos, state);
        class_2680 baseState = world.method_8320(basePos);

        if (baseState.method_26204() instanceof PlayerDollBlock playerDollBlock) {
            // Passes the base state and position so the doll handles the click as if it had been
            // hit directly.
            return playerDollBlock.method_55766(baseState, world, basePos, player, hit);
        }

        return class_1269.field_5811;
    }

    @Override
    public class_2680 method_9576(
            class_1937 world,
            class_2338 pos,
            class_2680 state,
            class_1657 player) {
        // Only the server breaks the base; the client skips this and runs only the super call.
        if (!world.field_9236) {
            class_2338 basePos = resolveBasePos(pos, state);
            class_2680 baseState = world.method_8320(basePos);

            if (baseState.method_26204() instanceof PlayerDollBlock) {
                // Breaking the base takes the whole doll with this hitbox; the drop flag is the
                // negation of player.method_7337().
                world.method_8651(basePos, !player.method_7337(), player);
            }
        }

        return super.method_9576(world, pos, state, player);
    }

    @Override
    protected void method_9536(
            class_2680 state,
            class_1937 world,
            class_2338 pos,
            class_2680 newState,
            boolean moved) {
        // Runs only on the server, and only when the position now holds a different block, not
        // just another state of this one.
        if (!state.method_27852(newState.method_26204()) && !world.field_9236) {
            class_2338 basePos = resolveBasePos(pos, state);
            class_2680 baseState = world.method_8320(basePos);

            if (baseState.method_26204() instanceof PlayerDollBlock) {
                // Lets the base rebuild its hitbox cells after one of them was removed.
                PlayerDollBlock.syncHitboxBlocks(world, basePos, baseState);
            }
        }

        super.method_9536(state, world, pos, newState, moved);
    }

    @Override
    public class_1799 method_9574(
            class_4538 world,
            class_2338 pos,
            class_2680 state) {
        class_2338 basePos = resolveBasePos(pos, state);
        class_2680 baseState = world.method_8320(basePos);

        if (baseState.method_26204() instanceof PlayerDollBlock baseBlock) {
            class_1799 pickStack = baseBlock.method_9574(world, basePos, baseState);

            // An empty pick stack from the base is passed through as the empty stack.
            if (pickStack.method_7960()) {
                return class_1799.field_8037;
            }

            // Copies the doll's block entity data into the stack, then makes sure it carries a
            // data id.
            if (world.method_8321(basePos) instanceof PlayerDollBlockEntity playerDollBlockEntity) {
                playerDollBlockEntity.method_38240(pickStack, world.method_30349());
                PlayerDollMod.ensureDollBlockEntityDataId(pickStack);
            }

            return pickStack;
        }

        return class_1799.field_8037;
    }

    /**
     * Any state that is not the chibi or display doll maps to the standard doll hitbox.
     */
    public static PlayerDollHitboxBlock getHitboxBlockFor(class_2680 baseState) {
        if (baseState.method_27852(PlayerDollMod.CHIBI_DOLL_BLOCK)) {
            return PlayerDollMod.CHIBI_HITBOX_BLOCK;
        }
        if (baseState.method_27852(PlayerDollMod.DISPLAY_DOLL_BLOCK)) {
            return PlayerDollMod.DISPLAY_HITBOX_BLOCK;
        }
        return PlayerDollMod.DOLL_HITBOX_BLOCK;
    }

    public static boolean isDollHitbox(class_2680 state) {
        return state.method_27852(PlayerDollMod.DOLL_HITBOX_BLOCK)
                || state.method_27852(PlayerDollMod.CHIBI_HITBOX_BLOCK)
                || state.method_27852(PlayerDollMod.DISPLAY_HITBOX_BLOCK);
    }

    /**
     * Ignores horizontal offsets; the level is clamped first, so 7 acts as 4 and -1 as 0.
     */
    public static class_2338 resolveBasePos(class_2338 pos, int level) {
        int clampedLevel = class_3532.method_15340(level, 0, 4);
        return pos.method_10087(clampedLevel);
    }

    public static class_2338 resolveBasePos(class_2338 pos, class_2680 state) {
        // Clamping repeats the property's 0..4 range.
        int clampedLevel = class_3532.method_15340(state.method_11654(LEVEL), 0, 4);
        int offsetX = decodeOffset(state.method_11654(OFFSET_X));
        int offsetZ = decodeOffset(state.method_11654(OFFSET_Z));
        // Offsets are negated because they hold the hitbox position minus the base position.
        return pos.method_10069(-offsetX, -clampedLevel, -offsetZ);
    }

    // Horizontal offsets -2..2 are stored in the block state as 0..4.
    public static int encodeOffset(int offset) {
        // Example: 1 encodes to 3; 5 is clamped to 2 and encodes to 4.
        int clampedOffset = class_3532.method_15340(offset, -2, 2);
        return clampedOffset + 2;
    }

    public static int decodeOffset(int encodedOffset) {
        // Example: 0 decodes to -2 and 4 to 2; an out-of-range 9 is clamped to 4 and decodes to 2.
        int clampedEncodedOffset = class_3532.method_15340(encodedOffset, 0, 4);
        return clampedEncodedOffset - 2;
    }
}
