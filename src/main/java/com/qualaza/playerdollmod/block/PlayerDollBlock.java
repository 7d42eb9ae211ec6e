/*
 * A player doll block with a facing and a lit property, whose server-side block entity ticks and
 * whose use opens a screen on the client. Around it, the doll's posed model is turned into a box
 * by the same matrix steps the renderers use, and that box is cut into per-cell shapes for the
 * base and for hitbox blocks in a grid up to four levels up and two cells to each side. Placing
 * the doll or calling syncHitboxBlocks fills reached cells with hitboxes and clears unreached
 * ones, while replacing the base with another block removes every hitbox that points back to it. A
 * shared set of bases being synced stops a sync from starting again for the same base while one is
 * running. Drops and picked items carry the block entity's data.
 */
package com.qualaza.playerdollmod.block;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.ClientScreenOpener;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_7225;
import net.minecraft.class_8567;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The base block of a player doll. Chibi and display dolls are player dolls too.
 *
 * The doll is drawn by its block entity renderer; its extent (from the pose) reaches
 * up to four blocks above and two blocks to each side, filled with {@link PlayerDollHitboxBlock}s.
 */
public class PlayerDollBlock extends class_2237 {
    public static final MapCodec<PlayerDollBlock> CODEC = method_54094(PlayerDollBlock::new);
    public static final class_2753 FACING = class_2741.field_12481;
    public static final class_2746 LIT = class_2741.field_12548;

    /**
     * The grid is 5 levels by 5 by 5 cells, so forEachSection visits 124 cells, the base left out.
     */
    private static final int MAX_LEVEL = 4;
    private static final int MAX_OFFSET = 2;
    // Model sizes in blocks, as the renderers draw them: scale, and height of the neck pivot above the block.
    private static final float FULL_SIZE_SCALE = 0.82F;
    private static final float FULL_SIZE_PIVOT_Y = 1.15F;
    private static final float CHIBI_SCALE = 0.72F;
    private static final float CHIBI_PIVOT_Y = 0.8F;
    private static final float CHIBI_HEAD_SCALE = 1.4F;
    private static final float CHIBI_BODY_SCALE = 0.55F;
    // The player model's boxes in pixels around their pivots, {minX, minY, minZ, maxX, maxY, maxZ}; the arms reach
    // half a pixel lower, as a slim model's (pivoted lower) do.
    private static final float[] HEAD_BOX = {-4.0F, -8.0F, -4.0F, 4.0F, 0.0F, 4.0F};
    private static final float[] BODY_BOX = {-4.0F, 0.0F, -2.0F, 4.0F, 12.0F, 2.0F};
    private static final float[] LEFT_ARM_BOX = {-1.0F, -2.0F, -2.0F, 3.0F, 10.5F, 2.0F};
    private static final float[] RIGHT_ARM_BOX = {-3.0F, -2.0F, -2.0F, 1.0F, 10.5F, 2.0F};
    private static final float[] LEG_BOX = {-2.0F, 0.0F, -2.0F, 2.0F, 12.0F, 2.0F};
    // Bases whose hitboxes are being synced; removing a hitbox asks for a sync again.
    private static final Set<SyncKey> SYNCING = ConcurrentHashMap.newKeySet();

    /**
     * Keyed on world and position together, so the same position in two worlds syncs
     * independently.
     */
    private record SyncKey(class_1937 world, class_2338 pos) {
    }

    public PlayerDollBlock(class_4970.class_2251 settings) {
        super(settings);
        // New states face north and start lit.
        method_9590(field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(LIT, true));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, LIT);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // Faces opposite the placer's horizontal facing, so the doll looks back at whoever placed
        // it.
        return method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new PlayerDollBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Only the server world gets a ticker; the client gets null and never ticks the block
        // entity.
        return world.field_9236 ? null : method_31618(type, PlayerDollMod.DOLL_ENTITY_TYPE, PlayerDollBlockEntity::serverTick);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        if (world.field_9236) {
            ClientScreenOpener.openPlayerDollScreen(pos);
        }
        // The screen opens only on the client; the server side just reports the use as handled.
        return class_1269.method_29236(world.field_9236);
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        syncHitboxBlocks(world, pos, state);
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // Runs only when the block itself changes, not on a facing or LIT change; only hitboxes
        // whose stored offsets lead back to this base are removed, so a neighbouring doll's
        // hitboxes stay.
        if (!state.method_27852(newState.method_26204())) {
            forEachSection((level, offsetX, offsetZ) -> {
                class_2338 cellPos = pos.method_10069(offsetX, level, offsetZ);
                if (isOwnHitbox(world.method_8320(cellPos), cellPos, pos)) {
                    world.method_8650(cellPos, false);
                }
            });
        }
        super.method_9536(state, world, pos, newState, moved);
    }

    @Override
    public class_1799 method_9574(class_4538 world, class_2338 pos, class_2680 state) {
        return createDollStack(world.method_8321(pos), world.method_30349());
    }

    @Override
    protected List<class_1799> method_9560(class_2680 state, class_8567.class_8568 builder) {
        // Always exactly one doll item; the block entity is optional in the loot context, and a
        // null one gives a plain item.
        return List.of(createDollStack(builder.method_51876(class_181.field_1228), builder.method_51863().method_30349()));
    }

    /// The doll's item, carrying the block entity's data (with its id) when there is one.
    private class_1799 createDollStack(class_2586 blockEntity, class_7225.class_7874 registries) {
        class_1799 stack = new class_1799(this);
        // Also false for null, so the stack then has no block entity data.
        if (blockEntity instanceof PlayerDollBlockEntity) {
            blockEntity.method_38240(stack, registries);
            PlayerDollMod.ensureDollBlockEntityDataId(stack);
        }
        return stack;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // The base is section 0, 0, 0 of the same clipped extent its hitboxes use.
        return getSectionOutlineShape(state, world, pos, 0, 0, 0);
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return getSectionCollisionShape(state, world, pos, 0, 0, 0);
    }

    public static class_265 getSectionOutlineShape(class_2680 baseState, class_1922 world, class_2338 basePos, int level) {
        return getSectionOutlineShape(baseState, world, basePos, level, 0, 0);
    }

    /// The part of the doll inside the cell {@code level} blocks above the base and offset by {@code offsetX, offsetZ},
    /// in that cell's own coordinates; empty where the doll does not reach.
    public static class_265 getSectionOutlineShape(class_2680 baseState, class_1922 world, class_2338 basePos,
                                                    int level, int offsetX, int offsetZ) {
        class_238 extent = getDollExtent(baseState, world, basePos);
        // The extent is in base-block coordinates; shifting by the cell offset and clamping to
        // 0..1 keeps the part inside this cell. Example: extent x -0.3..1.2 gives 0.7..1.0 in the
        // cell at offsetX -1 and 0.0..0.2 at offsetX 1.
        double minX = Math.max(extent.field_1323 - offsetX, 0.0D);
        double minY = Math.max(extent.field_1322 - level, 0.0D);
        double minZ = Math.max(extent.field_1321 - offsetZ, 0.0D);
        double maxX = Math.min(extent.field_1320 - offsetX, 1.0D);
        double maxY = Math.min(extent.field_1325 - level, 1.0D);
        double maxZ = Math.min(extent.field_1324 - offsetZ, 1.0D);
        // The game's cuboid rejects min > max: a cell the doll does not reach is empty
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) {
            return class_259.method_1073();
        }
        return class_259.method_1081(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static class_265 getSectionCollisionShape(class_2680 baseState, class_1922 world, class_2338 basePos,
                                                      int level, int offsetX, int offsetZ) {
        // Collision matches the outline, so the doll blocks movement exactly where it can be
        // targeted.
        return getSectionOutlineShape(baseState, world, basePos, level, offsetX, offsetZ);
    }

    /// The box the doll fills, relative to its base block, from its pose and facing: the bounds of its six parts
    /// placed as the renderers place them.
    private static class_238 getDollExtent(class_2680 baseState, class_1922 world, class_2338 basePos) {
        boolean chibi = baseState.method_26204() instanceof ChibiDollBlock;
        // Without a doll block entity the default pose is used: sitting for a chibi, standard
        // otherwise.
        PlayerDollPose pose = world.method_8321(basePos) instanceof PlayerDollBlockEntity be
                ? be.getPose()
                : chibi ? PlayerDollPose.createChibiSitting() : new PlayerDollPose();
        // Falls back to north if the state has no FACING property.
        class_2350 facing = baseState.method_28498(FACING) ? baseState.method_11654(FACING) : class_2350.field_11043;

        // With the default pose values of 1, a full-size doll scales to 0.82 and a chibi to 0.72;
        // the width factor is clamped to the pose's allowed range before use.
        float scale = (chibi ? CHIBI_SCALE : FULL_SIZE_SCALE) * pose.modelScale;
        float width = scale * class_3532.method_15363(pose.widthScale, PlayerDollPose.MIN_WIDTH_SCALE, PlayerDollPose.MAX_WIDTH_SCALE);
        // Moves to the block centre at neck height, turns by the facing's horizontal angle,
        // applies the pose's offset in blocks, scales, rotates by the model's and then the body's
        // angles, and finally turns by pi about X so the model's downward pixel boxes point up.
        Matrix4f model = new Matrix4f()
                .translation(0.5F, chibi ? CHIBI_PIVOT_Y : FULL_SIZE_PIVOT_Y, 0.5F)
                .rotateY((float) Math.toRadians(-facing.method_10144()))
                .translate(pose.offsetX, pose.offsetY, pose.offsetZ)
                .scale(width, scale * class_3532.method_15363(pose.flattenY, PlayerDollPose.MIN_FLATTEN_Y, PlayerDollPose.MAX_FLATTEN_Y), width)
                .rotate(new Quaternionf().rotationZYX(pose.modelRoll, pose.modelYaw, pose.modelPitch))
                .rotate(new Quaternionf().rotationZYX(pose.bodyRoll, pose.bodyYaw, pose.bodyPitch))
                .rotateX((float) Math.PI);
        // A chibi's head is drawn 1.4 times and its body and limbs 0.55 times the doll scale.
        Matrix4f head = new Matrix4f(model).scale(chibi ? CHIBI_HEAD_SCALE : 1.0F);
        Matrix4f limbs = new Matrix4f(model).scale(chibi ? CHIBI_BODY_SCALE : 1.0F);
        // Infinite starting bounds let the first part set them outright.
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        addPart(min, max, head, pose.headOffsetX, pose.headOffsetY, pose.headPitch, pose.headYaw, pose.headRoll, pose.headScale, HEAD_BOX);
        addPart(min, max, limbs, pose.bodyOffsetX, pose.bodyOffsetY, 0.0F, 0.0F, 0.0F, pose.bodyScale, BODY_BOX);
        // Pivots are in pixels from the neck: arms 5 to each side and 2 down, legs 1.9 to each
        // side and 12 down, each moved further by the pose.
        addPart(min, max, limbs, 5.0F + pose.leftArmOffsetX, 2.0F + pose.leftArmOffsetY,
                pose.leftArmPitch, pose.leftArmYaw, pose.leftArmRoll, pose.armScale, LEFT_ARM_BOX);
        addPart(min, max, limbs, -5.0F + pose.rightArmOffsetX, 2.0F + pose.rightArmOffsetY,
                pose.rightArmPitch, pose.rightArmYaw, pose.rightArmRoll, pose.armScale, RIGHT_ARM_BOX);
        addPart(min, max, limbs, -1.9F + pose.leftLegOffsetX, 12.0F + pose.leftLegOffsetY,
                pose.leftLegPitch, pose.leftLegYaw, pose.leftLegRoll, pose.legScale, LEG_BOX);
        addPart(min, max, limbs, 1.9F + pose.rightLegOffsetX, 12.0F + pose.rightLegOffsetY,
                pose.rightLegPitch, pose.rightLegYaw, pose.rightLegRoll, pose.legScale, LEG_BOX);
        // The bottom is clamped to the base block, so the extent never reaches below level 0,
        // where forEachSection starts.
        return new class_238(min.x, Math.max(0.0D, min.y), min.z, max.x, max.y, max.z);
    }

    /// Grows {@code min} and {@code max} to hold a model part's box placed at its pivot, rotation and scale.
    private static void addPart(Vector3f min, Vector3f max, Matrix4f model, float pivotX, float pivotY,
                                float pitch, float yaw, float roll, float partScale, float[] box) {
        Vector3f partMin = new Vector3f();
        Vector3f partMax = new Vector3f();
        // Dividing by 16 turns pixels into blocks; transformAab gives the axis-aligned bounds of
        // the rotated box. Example: the 8-pixel head at part scale 1 under the 0.82 model scale
        // spans 0.41 blocks before rotation.
        new Matrix4f(model).translate(pivotX / 16.0F, pivotY / 16.0F, 0.0F)
                .rotate(new Quaternionf().rotationZYX(roll, yaw, pitch))
                .scale(class_3532.method_15363(partScale, PlayerDollPose.MIN_PART_SCALE, PlayerDollPose.MAX_PART_SCALE) / 16.0F)
                .transformAab(box[0], box[1], box[2], box[3], box[4], box[5], partMin, partMax);
        min.min(partMin);
        max.max(partMax);
    }

    /// Places hitbox blocks in every cell the doll reaches, into air, replaceable blocks or its own hitboxes,
    /// and removes its hitboxes from cells it no longer reaches. Other blocks are left alone.
    public static void syncHitboxBlocks(class_1937 world, class_2338 basePos, class_2680 baseState) {
        // Runs only on the server, and only while the state is still a doll block.
        if (world.field_9236 || !(baseState.method_26204() instanceof PlayerDollBlock)) {
            return;
        }

        SyncKey key = new SyncKey(world, basePos);
        // If this base is already syncing, a nested call, such as one set off by removing a hitbox
        // below, returns at once; the outer loop still covers every cell.
        if (!SYNCING.add(key)) {
            return;
        }

        try {
            // The hitbox block is chosen by the kind of doll.
            class_2680 hitboxState = PlayerDollHitboxBlock.getHitboxBlockFor(baseState).method_9564();
            forEachSection((level, offsetX, offsetZ) -> {
                class_2338 cellPos = basePos.method_10069(offsetX, level, offsetZ);
                class_2680 current = world.method_8320(cellPos);
                boolean own = isOwnHitbox(current, cellPos, basePos);
                // Where the doll no longer reaches, only its own hitbox is removed; any other
                // block is left.
                if (getSectionOutlineShape(baseState, world, basePos, level, offsetX, offsetZ).method_1110()) {
                    if (own) {
                        world.method_8650(cellPos, false);
                    }
                    return;
                }

                // The state records level and offsets so the hitbox can find its base again.
                class_2680 wanted = hitboxState
                        .method_11657(PlayerDollHitboxBlock.LEVEL, level)
                        .method_11657(PlayerDollHitboxBlock.OFFSET_X, PlayerDollHitboxBlock.encodeOffset(offsetX))
                        .method_11657(PlayerDollHitboxBlock.OFFSET_Z, PlayerDollHitboxBlock.encodeOffset(offsetZ));
                // An own hitbox is rewritten only if its state differs, which avoids needless
                // updates; any other cell is filled only when it is air or replaceable.
                if (own ? current != wanted : current.method_26215() || current.method_45474()) {
                    world.method_8501(cellPos, wanted);
                }
            });
        } finally {
            // Releasing the key in finally keeps a failed sync from blocking every later sync of
            // this base.
            SYNCING.remove(key);
        }
    }

    private static boolean isOwnHitbox(class_2680 state, class_2338 pos, class_2338 basePos) {
        // A doll hitbox counts only if its decoded base position equals this base.
        return PlayerDollHitboxBlock.isDollHitbox(state) && PlayerDollHitboxBlock.resolveBasePos(pos, state).equals(basePos);
    }

    private interface SectionVisitor {
        void visit(int level, int offsetX, int offsetZ);
    }

    /// Every cell a doll may reach but its base.
    private static void forEachSection(SectionVisitor visitor) {
        // Visits level by level, from the base's level up, across x then z.
        for (int level = 0; level <= MAX_LEVEL; level++) {
            for (int offsetX = -MAX_OFFSET; offsetX <= MAX_OFFSET; offsetX++) {
                for (int offsetZ = -MAX_OFFSET; offsetZ <= MAX_OFFSET; offsetZ++) {
                    if (level != 0 || offsetX != 0 || offsetZ != 0) {
                        visitor.visit(level, offsetX, offsetZ);
                    }
                }
            }
        }
    }
}
