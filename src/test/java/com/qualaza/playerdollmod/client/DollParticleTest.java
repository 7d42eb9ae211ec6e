/*
 * Checks the particles the client spawns when a doll is mined and when it is broken, through the
 * client's interaction calls on its base block and on the hitbox cell above it. A doll whose skin
 * is seeded in the on-disk cache should give dust in exactly that skin's colour. A default doll
 * should give dust from a small fixed palette. A hitbox block standing on its own should give the
 * game's usual block particles. Each section clears the shared particle list before acting, so
 * only the particles from that action are counted.
 */
package com.qualaza.playerdollmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.PlayerDollHitboxBlock;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2390;
import net.minecraft.class_702;
import net.minecraft.class_703;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;

class DollParticleTest {
    @Test
    void miningAndBreakingADollSpawnDustInItsSkinColour() throws Exception {
        ExampleHost host = ClientDolls.host();
        // A name-based UUID is the same on every run, so the cache key it feeds stays stable.
        UUID owner = UUID.nameUUIDFromBytes("DollParticleTest".getBytes());
        // The skin is written to the cache before placing, so the doll's skin can load from the
        // cache file for that URL.
        ClientDolls.cache("skins", owner, "http://localhost/test/dusty.png", ClientDolls.skinPng(0x3366CC));
        class_2338 pos = new class_2338(320, 64, 0);
        ClientDolls.place(pos, ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
            nbt.method_10582("PlayerName", "Dusty");
            nbt.method_25927("PlayerUUID", owner);
            nbt.method_10582("SkinValue", ClientDolls.textures("http://localhost/test/dusty.png", "http://localhost/test/none.png"));
        }));
        assertTrue(PlayerDollHitboxBlock.isDollHitbox(host.clientWorld.method_8320(pos.method_10084())));
        List<class_703> particles = host.client.field_1713.particles;
        // The single expected colour is 0x3366CC split into channels: 51/255, 102/255 and 204/255,
        // which is 0.2, 0.4 and 0.8.
        Set<Vector3f> skinColour = Set.of(new Vector3f(0x33 / 255F, 0x66 / 255F, 0xCC / 255F));

        // Mining: one small dust particle just off the struck face, on the base and on the hitbox cell above it
        particles.clear();
        host.client.field_1761.method_2902(pos, class_2350.field_11043);
        host.client.field_1761.method_2902(pos.method_10084(), class_2350.field_11036);
        // Both struck cells give dust in the skin's one colour and no other.
        assertEquals(skinColour, colours(particles));
        assertEquals(2, particles.size());
        // The base's particle lies on the struck face, below the block's centre on z and within
        // the base's height.
        assertTrue(particles.get(0).z() < pos.method_10260() + 0.5 && particles.get(0).y() < pos.method_10264() + 1);
        assertTrue(particles.get(1).y() > pos.method_10264() + 1);

        // Breaking: dust across the doll's section of the broken cell
        particles.clear();
        host.client.field_1761.method_2899(pos);
        // The message shows the actual count if fewer than 8 particles spawn.
        assertTrue(particles.size() >= 8, "" + particles.size());
        assertEquals(skinColour, colours(particles));
        // Every particle stays within the base cell's height band, even though the doll also takes
        // up the cell above.
        assertTrue(particles.stream().allMatch(p -> p.y() >= pos.method_10264() && p.y() <= pos.method_10264() + 1));
        host.tick();
    }

    @Test
    void defaultDollDustIsAlexsColoursAndCellsWithoutADollKeepTheGamesParticles() {
        ExampleHost host = ClientDolls.host();
        class_2338 pos = new class_2338(324, 64, 0);
        ClientDolls.place(pos, new class_1799(PlayerDollMod.DOLL_ITEM));
        List<class_703> particles = host.client.field_1713.particles;
        particles.clear();
        // Breaking the doll by its hitbox cell: dust in that cell, in the default doll's palette
        host.client.field_1761.method_2899(pos.method_10084());
        assertTrue(particles.stream().allMatch(p -> p.y() >= pos.method_10264() + 1 && p.y() <= pos.method_10264() + 2));
        Set<Vector3f> alex = Set.of(0xC47A55, 0x8B4E34, 0x2D5B8A, 0xD8B38A).stream()
                .map(rgb -> new Vector3f((rgb >> 16 & 0xFF) / 255F, (rgb >> 8 & 0xFF) / 255F, (rgb & 0xFF) / 255F)).collect(Collectors.toSet());
        assertTrue(alex.containsAll(colours(particles)), colours(particles)::toString);
        // More than one colour must appear, so a single-colour fallback would not pass.
        assertTrue(colours(particles).size() > 1);
        host.tick();

        // A hitbox cell left without its doll is mined like any block
        particles.clear();
        class_2338 orphan = new class_2338(324, 70, 0);
        // A hitbox block is set six blocks above the placed doll, with no doll placed under it by
        // this test.
        host.clientWorld.method_8652(orphan, PlayerDollMod.DOLL_HITBOX_BLOCK.method_9564().method_11657(PlayerDollHitboxBlock.LEVEL, 1), 3);
        host.client.field_1761.method_2902(orphan, class_2350.field_11036);
        // This is the game's own block particle, not dust.
        assertInstanceOf(class_702.BlockParticle.class, particles.get(0).effect());
        // Removes the block so it does not linger in the shared world.
        host.clientWorld.method_8650(orphan, false);
    }

    private static Set<Vector3f> colours(List<class_703> particles) {
        // A particle that is not dust makes the cast throw, which fails the test.
        return particles.stream().map(p -> ((class_2390) p.effect()).color()).collect(Collectors.toSet());
    }
}
