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

    private static final int MAX_LEVEL = 4;
    private static final int MAX_OFFSET = 2;
    // Model sizes in blocks, as the renderers draw them: scale, and height of the neck pivot above the block.
    private static final double FULL_SIZE_SCALE = 0.82D;
    private static final double FULL_SIZE_PIVOT_Y = 1.15D;
    private static final double CHIBI_SCALE = 0.72D;
    private static final double CHIBI_PIVOT_Y = 0.8D;
    private static final double CHIBI_HEAD_SCALE = 1.4D;
    private static final double CHIBI_BODY_SCALE = 0.55D;
    // Bases whose hitboxes are being synced; removing a hitbox asks for a sync again.
    private static final Set<SyncKey> SYNCING = ConcurrentHashMap.newKeySet();

    private record SyncKey(class_1937 world, class_2338 pos) {
    }

    public PlayerDollBlock(class_4970.class_2251 settings) {
        super(settings);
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
        return method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new PlayerDollBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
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
        return class_1269.method_29236(world.field_9236);
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        syncHitboxBlocks(world, pos, state);
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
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
        return List.of(createDollStack(builder.method_51876(class_181.field_1228), builder.method_51863().method_30349()));
    }

    /// The doll's item, carrying the block entity's data (with its id) when there is one.
    private class_1799 createDollStack(class_2586 blockEntity, class_7225.class_7874 registries) {
        class_1799 stack = new class_1799(this);
        if (blockEntity instanceof PlayerDollBlockEntity) {
            blockEntity.method_38240(stack, registries);
            PlayerDollMod.ensureDollBlockEntityDataId(stack);
        }
        return stack;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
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
        return getSectionOutlineShape(baseState, world, basePos, level, offsetX, offsetZ);
    }

    /// The box the doll fills, relative to its base block, from its pose and facing.
    private static class_238 getDollExtent(class_2680 baseState, class_1922 world, class_2338 basePos) {
        boolean chibi = baseState.method_26204() instanceof ChibiDollBlock;
        PlayerDollPose pose = world.method_8321(basePos) instanceof PlayerDollBlockEntity be
                ? be.getPose()
                : chibi ? PlayerDollPose.createChibiSitting() : new PlayerDollPose();
        class_2350 facing = baseState.method_28498(FACING) ? baseState.method_11654(FACING) : class_2350.field_11043;

        double headScale = (chibi ? CHIBI_HEAD_SCALE : 1.0D) * class_3532.method_15363(pose.headScale, 0.5F, 1.6F);
        double bodyScale = chibi ? CHIBI_BODY_SCALE : 1.0D;
        double legReach = 0.75D * bodyScale * class_3532.method_15363(pose.legScale, 0.5F, 1.6F);
        double legPitch = Math.max(Math.abs(pose.leftLegPitch), Math.abs(pose.rightLegPitch));
        // Model units (16 pixels) around the neck pivot: head above, body and legs below, arms to the sides.
        double top = 0.5D * headScale - pose.headOffsetY / 16.0D;
        double bottom = -0.75D * bodyScale * class_3532.method_15363(pose.bodyScale, 0.5F, 1.6F)
                - legReach * Math.abs(Math.cos(Math.min(legPitch, Math.PI / 2)));
        double halfWidth = Math.max(0.25D * headScale, 0.5D * bodyScale * class_3532.method_15363(pose.armScale, 0.5F, 1.6F));
        double halfDepth = Math.max(0.25D * headScale, legReach * Math.abs(Math.sin(Math.min(legPitch, Math.PI / 2))));

        double scale = (chibi ? CHIBI_SCALE : FULL_SIZE_SCALE) * class_3532.method_15363(pose.modelScale, 0.5F, 1.6F);
        double width = scale * class_3532.method_15363(pose.widthScale, 0.65F, 1.45F);
        double height = scale * class_3532.method_15363(pose.flattenY, 0.55F, 1.25F);
        double pivotY = (chibi ? CHIBI_PIVOT_Y : FULL_SIZE_PIVOT_Y) + pose.offsetY;
        boolean sideways = facing == class_2350.field_11039 || facing == class_2350.field_11034;
        double halfX = (sideways ? halfDepth : halfWidth) * width;
        double halfZ = (sideways ? halfWidth : halfDepth) * width;
        double centerX = 0.5D + rotateOffsetX(pose.offsetX, pose.offsetZ, facing);
        double centerZ = 0.5D + rotateOffsetZ(pose.offsetX, pose.offsetZ, facing);
        return new class_238(
                centerX - halfX, Math.max(0.0D, pivotY + bottom * height), centerZ - halfZ,
                centerX + halfX, pivotY + top * height, centerZ + halfZ);
    }

    private static double rotateOffsetX(float offsetX, float offsetZ, class_2350 facing) {
        return switch (facing) {
            case field_11043 -> -offsetX;
            case field_11039 -> -offsetZ;
            case field_11034 -> offsetZ;
            default -> offsetX;
        };
    }

    private static double rotateOffsetZ(float offsetX, float offsetZ, class_2350 facing) {
        return switch (facing) {
            case field_11043 -> -offsetZ;
            case field_11039 -> offsetX;
            case field_11034 -> -offsetX;
            default -> offsetZ;
        };
    }

    /// Places hitbox blocks in every cell the doll reaches, into air, replaceable blocks or its own hitboxes,
    /// and removes its hitboxes from cells it no longer reaches. Other blocks are left alone.
    public static void syncHitboxBlocks(class_1937 world, class_2338 basePos, class_2680 baseState) {
        if (world.field_9236 || !(baseState.method_26204() instanceof PlayerDollBlock)) {
            return;
        }

        SyncKey key = new SyncKey(world, basePos);
        if (!SYNCING.add(key)) {
            return;
        }

        try {
            class_2680 hitboxState = PlayerDollHitboxBlock.getHitboxBlockFor(baseState).method_9564();
            forEachSection((level, offsetX, offsetZ) -> {
                class_2338 cellPos = basePos.method_10069(offsetX, level, offsetZ);
                class_2680 current = world.method_8320(cellPos);
                boolean own = isOwnHitbox(current, cellPos, basePos);
                if (getSectionOutlineShape(baseState, world, basePos, level, offsetX, offsetZ).method_1110()) {
                    if (own) {
                        world.method_8650(cellPos, false);
                    }
                    return;
                }

                class_2680 wanted = hitboxState
                        .method_11657(PlayerDollHitboxBlock.LEVEL, level)
                        .method_11657(PlayerDollHitboxBlock.OFFSET_X, PlayerDollHitboxBlock.encodeOffset(offsetX))
                        .method_11657(PlayerDollHitboxBlock.OFFSET_Z, PlayerDollHitboxBlock.encodeOffset(offsetZ));
                if (own ? current != wanted : current.method_26215() || current.method_45474()) {
                    world.method_8501(cellPos, wanted);
                }
            });
        } finally {
            SYNCING.remove(key);
        }
    }

    private static boolean isOwnHitbox(class_2680 state, class_2338 pos, class_2338 basePos) {
        return PlayerDollHitboxBlock.isDollHitbox(state) && PlayerDollHitboxBlock.resolveBasePos(pos, state).equals(basePos);
    }

    private interface SectionVisitor {
        void visit(int level, int offsetX, int offsetZ);
    }

    /// Every cell a doll may reach but its base.
    private static void forEachSection(SectionVisitor visitor) {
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
