/*
 * Spawns colored dust particles for player doll blocks on the client, both when a doll section
 * breaks and while it is being mined. Both public entry points first map the struck position to
 * the doll's base block, which is either the doll block itself or the block a doll hitbox resolves
 * to. They return false without spawning anything if that base is not a PlayerDollBlock. They then
 * take the section's outline shape, falling back to the struck block's own shape when that outline
 * is empty. Each particle's color is picked at random from the skin palette cached for the doll's
 * block entity.
 */
package com.qualaza.playerdollmod.client.particle;

import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.PlayerDollHitboxBlock;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_702;

import org.joml.Vector3f;

/**
 * Handles the block breaking particle effects, adapting them based on the player doll's
 * shape and skin colors.
 */
public final class PlayerDollBreakParticleSpawner {

    /**
     * Spacing target for the break grid. Each box axis gets ceil(size / 0.25) particles, at least
     * 2, so a full 1.0 axis gets 4 and a 0.1 axis gets 2.
     */
    private static final double PARTICLE_STEP = 0.25D;
    private static final float PARTICLE_SCALE = 0.82F;

    private PlayerDollBreakParticleSpawner() {
    }

    /**
     * Spawns break particles across the outline shape of a doll section, colored from the doll's skin palette.
     */
    public static boolean spawn(class_702 particleManager, class_638 world, class_2338 pos, class_2680 state) {
        class_2338 basePos = resolveBasePos(pos, state);
        if (basePos == null) {
            return false;
        }

        class_2680 baseState = world.method_8320(basePos);
        if (!(baseState.method_26204() instanceof PlayerDollBlock)) {
            return false;
        }

        int[] palette = resolveParticlePalette(world, basePos);
        // The section index is the height of the struck position above the base, so a hitbox one
        // block above the base asks for section 1.
        class_265 shape = PlayerDollBlock.getSectionOutlineShape(baseState, world, basePos, pos.method_10264() - basePos.method_10264());
        if (shape.method_1110()) {
            shape = state.method_26218(world, pos);
        }

        shape.method_1089((minX, minY, minZ, maxX, maxY, maxZ) -> {
            // Sizes are capped at one block, so a box longer than 1.0 on an axis is sampled only
            // over its first block of extent, starting from its minimum corner.
            double sizeX = Math.min(1.0D, maxX - minX);
            double sizeY = Math.min(1.0D, maxY - minY);
            double sizeZ = Math.min(1.0D, maxZ - minZ);
            int countX = Math.max(2, class_3532.method_15384(sizeX / PARTICLE_STEP));
            int countY = Math.max(2, class_3532.method_15384(sizeY / PARTICLE_STEP));
            int countZ = Math.max(2, class_3532.method_15384(sizeZ / PARTICLE_STEP));

            for (int x = 0; x < countX; x++) {
                for (int y = 0; y < countY; y++) {
                    for (int z = 0; z < countZ; z++) {
                        // Particles sit at cell centres and never on the box edges. With 4 cells
                        // the local coordinates are 0.125, 0.375, 0.625 and 0.875.
                        double localX = (x + 0.5D) / countX;
                        double localY = (y + 0.5D) / countY;
                        double localZ = (z + 0.5D) / countZ;
                        double particleX = localX * sizeX + minX;
                        double particleY = localY * sizeY + minY;
                        double particleZ = localZ * sizeZ + minZ;

                        // Velocity points away from the box centre, scaled by 0.18. The outermost
                        // cell at 0.875 drifts outward at 0.0675 on that axis, and the centre
                        // cells move more slowly.
                        particleManager.method_3056(
                            dustEffect(randomPaletteColor(world, palette), PARTICLE_SCALE),
                            pos.method_10263() + particleX,
                            pos.method_10264() + particleY,
                            pos.method_10260() + particleZ,
                            (localX - 0.5D) * 0.18D,
                            (localY - 0.5D) * 0.18D,
                            (localZ - 0.5D) * 0.18D
                        );
                    }
                }
            }
        });
        return true;
    }

    /**
     * Spawns a single hit particle on the struck face while mining against the hitbox surface.
     */
    public static boolean spawnMiningParticle(class_702 particleManager, class_638 world, class_2338 pos, class_2350 direction) {
        class_2680 state = world.method_8320(pos);
        class_2338 basePos = resolveBasePos(pos, state);
        if (basePos == null) {
            return false;
        }

        class_2680 baseState = world.method_8320(basePos);
        if (!(baseState.method_26204() instanceof PlayerDollBlock)) {
            return false;
        }

        class_265 shape = PlayerDollBlock.getSectionOutlineShape(baseState, world, basePos, pos.method_10264() - basePos.method_10264());
        if (shape.method_1110()) {
            shape = state.method_26218(world, pos);
        }
        class_238 box = shape.method_1107();
        // Picks a random point inside the bounding box. The 0.001 floor keeps the random range
        // positive when the box is flat on an axis.
        double x = pos.method_10263() + box.field_1323 + world.field_9229.method_43058() * Math.max(0.001D, box.field_1320 - box.field_1323);
        double y = pos.method_10264() + box.field_1322 + world.field_9229.method_43058() * Math.max(0.001D, box.field_1325 - box.field_1322);
        double z = pos.method_10260() + box.field_1321 + world.field_9229.method_43058() * Math.max(0.001D, box.field_1324 - box.field_1321);
        double inset = 0.1D;

        // Only the coordinate on the struck face's axis is overwritten, pushing the particle 0.1
        // outside that face. For field_11033, y goes 0.1 below the box's lowest y, while x and z
        // keep their random values.
        if (direction == class_2350.field_11033) {
            y = pos.method_10264() + box.field_1322 - inset;
        } else if (direction == class_2350.field_11036) {
            y = pos.method_10264() + box.field_1325 + inset;
        } else if (direction == class_2350.field_11043) {
            z = pos.method_10260() + box.field_1321 - inset;
        } else if (direction == class_2350.field_11035) {
            z = pos.method_10260() + box.field_1324 + inset;
        } else if (direction == class_2350.field_11039) {
            x = pos.method_10263() + box.field_1323 - inset;
        } else if (direction == class_2350.field_11034) {
            x = pos.method_10263() + box.field_1320 + inset;
        }

        int[] palette = resolveParticlePalette(world, basePos);

        // Smaller than break particles and given a slight 0.02 drift along the struck face's
        // direction vector.
        particleManager.method_3056(
            dustEffect(randomPaletteColor(world, palette), 0.58F),
            x,
            y,
            z,
            direction.method_10148() * 0.02D,
            direction.method_10164() * 0.02D,
            direction.method_10165() * 0.02D
        );
        return true;
    }

    /**
     * Returns null for any block that is neither a doll nor a doll hitbox, which makes both
     * callers return false.
     */
    private static class_2338 resolveBasePos(class_2338 pos, class_2680 state) {
        if (state.method_26204() instanceof PlayerDollBlock) {
            return pos;
        }
        if (PlayerDollHitboxBlock.isDollHitbox(state)) {
            return PlayerDollHitboxBlock.resolveBasePos(pos, state);
        }
        return null;
    }

    private static int[] resolveParticlePalette(class_638 world, class_2338 basePos) {
        if (world.method_8321(basePos) instanceof PlayerDollBlockEntity blockEntity) {
            return PlayerDollRenderer.resolveCachedSkinPalette(
                blockEntity.getProfile(),
                blockEntity.getCustomSkinUrl()
            );
        }
        // Without a doll block entity at the base, a single fixed fallback color is used.
        return new int[] {0xC47A55};
    }

    private static int randomPaletteColor(class_638 world, int[] palette) {
        // Guards against an empty cached palette, because a random index needs at least one entry
        // to choose from.
        if (palette.length == 0) {
            return 0xC47A55;
        }
        return palette[world.field_9229.method_43048(palette.length)];
    }

    /**
     * Creates a colored dust particle effect based on RGB data.
     */
    private static class_2390 dustEffect(int rgb, float scale) {
        return new class_2390(rgbToVector(rgb), scale);
    }

    /**
     * Extracts separate RGB components into a normalized Vector3f.
     */
    private static Vector3f rgbToVector(int rgb) {
        // Each channel is one byte scaled to the range 0 to 1, so 0x336699 gives 0.2, 0.4 and 0.6.
        // Bits above the low 24 are ignored.
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        return new Vector3f(red, green, blue);
    }
}
