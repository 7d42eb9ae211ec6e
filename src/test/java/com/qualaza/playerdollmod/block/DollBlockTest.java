/*
 * Tests the three doll blocks on the booted host. The tests cover placing by a player's use,
 * restoring block entity data from items, placing on a hitbox while sneaking, breaking by base or
 * hitbox with and without creative, and carrying display slots in the dropped item. They also
 * cover syncing hitboxes around foreign and stale blocks, and setting LIT from the config on tick.
 * Each test works on its own cells in x 100..199, and clearRange empties that range after each
 * one. The helpers are public static, so they can be called from outside this class.
 */
package com.qualaza.playerdollmod.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.util.PlayerDollConfig;
import com.qualaza.playerdollmod.util.PlayerDollPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;

/** The three doll blocks (place, break), at x 100..199. */
public class DollBlockTest {
    /**
     * One host for the class, booted when the class loads; the tests share its world and player,
     * so clearRange must run between them.
     */
    private static final ExampleHost host = ExampleHost.boot();

    @AfterEach
    void cleanUp() {
        clearRange();
    }

    /** Closes any screen, puts the player back and removes the blocks and entities left at x 100..199. */
    public static void clearRange() {
        // Only when a screen is open: it is closed through closeHandledScreen, then the client's
        // current screen is cleared.
        if (host.client.field_1755 != null) {
            host.client.field_1761.closeHandledScreen();
            host.client.method_1507(null);
        }
        host.player.method_7346();
        host.player.method_5814(0.5, 64.0, 3.5);
        host.player.method_36456(180.0F);
        host.player.method_5660(false);
        host.player.setCreative(false);
        host.player.method_6122(class_1268.field_5808, class_1799.field_8037);
        // Copies the key set first, because removing a block changes the map being iterated; cells
        // outside x 100..199 are left alone.
        for (class_2338 pos : new ArrayList<>(host.world.blockEntities().keySet())) {
            if (pos.method_10263() >= 100 && pos.method_10263() < 200) host.world.method_8650(pos, false);
        }
        // Players are kept; item drops and any other entities in the range are removed.
        host.world.entities().removeIf(e -> !(e instanceof class_1657) && e.method_23317() >= 100 && e.method_23317() < 200);
    }

    /** The player, three blocks south of the cell and looking north, uses the stack on it. */
    public static void use(class_1799 stack, class_2338 pos) {
        // Position, yaw and hand are all set before each use, so every placement sees the same
        // facing.
        host.player.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 3.5);
        host.player.method_36456(180.0F);
        host.player.method_6122(class_1268.field_5808, stack);
        host.player.field_13974.method_14262(host.player, host.world, stack, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11043, pos, false));
    }

    /**
     * Builds an item whose block entity data holds the given "id" plus the fields a placed doll
     * reads back: name Steve, a fixed skin URL, the pose under PoseData, and the OverrideVisible
     * and Glowing flags.
     */
    public static class_1799 dollWithData(class_1792 item, String beId, PlayerDollPose pose, boolean override, boolean glowing) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", beId);
        nbt.method_10582("PlayerName", "Steve");
        nbt.method_10582("CustomSkinUrl", "http://127.0.0.1/steve.png");
        class_2487 poseNbt = new class_2487();
        pose.writeNbt(poseNbt);
        nbt.method_10566("PoseData", poseNbt);
        nbt.method_10556("OverrideVisible", override);
        nbt.method_10556("Glowing", glowing);
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
        return stack;
    }

    /**
     * Scaled to 1.6, moved 1.0 sideways and 1.5 up, so its hitboxes reach past the single cell
     * above the base.
     */
    public static PlayerDollPose bigPose() {
        PlayerDollPose pose = new PlayerDollPose();
        pose.modelScale = 1.6F;
        pose.offsetX = 1.0F;
        pose.offsetY = 1.5F;
        return pose;
    }

    /** The cells around a base (level 0..4, offsets -2..2) holding hitboxes of that base. */
    public static List<class_2338> hitboxesOf(class_2338 base) {
        // Scans 5 levels of 5 by 5 cells, 125 in all, keeping only hitbox cells whose
        // resolveBasePos is this base, so a neighbouring doll's hitboxes are left out.
        List<class_2338> cells = new ArrayList<>();
        for (int level = 0; level <= 4; level++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    class_2338 cell = base.method_10069(x, level, z);
                    class_2680 state = host.world.method_8320(cell);
                    if (PlayerDollHitboxBlock.isDollHitbox(state) && PlayerDollHitboxBlock.resolveBasePos(cell, state).equals(base)) {
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    static List<class_1799> dropsAt(class_2338 pos) {
        // Collects the stacks of item entities whose method_5649 value from the cell centre is
        // under 1.0.
        return host.world.entities().stream()
                .filter(e -> e instanceof class_1542 && e.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) < 1.0)
                .map(e -> ((class_1542) e).method_6983())
                .toList();
    }

    public static class_2487 data(class_1799 stack) {
        // Reads the stack's block entity data component; a stack without one gives a
        // NullPointerException.
        return ((class_9279) stack.method_57824(class_9334.field_49611)).method_57461();
    }

    @Test
    void eachDollIsPlacedFacingThePlacerWithItsBlockEntityAndHitbox() {
        List<Object[]> kinds = List.of(
                new Object[] {PlayerDollMod.DOLL_ITEM, PlayerDollMod.DOLL_BLOCK, PlayerDollBlockEntity.class, PlayerDollMod.DOLL_HITBOX_BLOCK},
                new Object[] {PlayerDollMod.CHIBI_DOLL_ITEM, PlayerDollMod.CHIBI_DOLL_BLOCK, ChibiDollBlockEntity.class, PlayerDollMod.CHIBI_HITBOX_BLOCK},
                new Object[] {PlayerDollMod.DISPLAY_DOLL_ITEM, PlayerDollMod.DISPLAY_DOLL_BLOCK, DisplayDollBlockEntity.class, PlayerDollMod.DISPLAY_HITBOX_BLOCK});
        // Cells 6 blocks apart, beyond the ±2 reach of hitboxesOf, so each kind's hitboxes are
        // counted alone.
        int x = 100;
        for (Object[] kind : kinds) {
            class_2338 pos = new class_2338(x, 64, 0);
            x += 6;
            use(new class_1799((class_1792) kind[0]), pos);

            class_2680 state = host.world.method_8320(pos);
            assertSame(kind[1], state.method_26204());
            assertEquals(class_2350.field_11035, state.method_11654(PlayerDollBlock.FACING), "faces the placer to its south");
            assertSame(kind[2], host.world.method_8321(pos).getClass());
            if (kind[0] == PlayerDollMod.CHIBI_DOLL_ITEM) {
                // A chibi doll sits, inside its own block
                assertEquals(PlayerDollPose.createChibiSitting().leftLegPitch, ((PlayerDollBlockEntity) host.world.method_8321(pos)).getPose().leftLegPitch);
                assertEquals(List.of(), hitboxesOf(pos));
            } else {
                // A standing doll reaches one block up, no further
                assertEquals(List.of(pos.method_10084()), hitboxesOf(pos));
                assertSame(kind[3], host.world.method_8320(pos.method_10084()).method_26204());
            }
        }
    }

    @Test
    void anItemWithBlockEntityDataRestoresNameSkinPoseAndGlowAndReachesFurther() {
        class_2338 pos = new class_2338(120, 64, 0);
        // Override is true and glowing false, so the placed doll must come up unlit, with LIT
        // false and a light value of 0.
        use(dollWithData(PlayerDollMod.DOLL_ITEM, PlayerDollMod.DOLL_BLOCK_ENTITY_ID, bigPose(), true, false), pos);

        PlayerDollBlockEntity doll = (PlayerDollBlockEntity) host.world.method_8321(pos);
        assertEquals("Steve", doll.getProfile().getName());
        assertEquals("http://127.0.0.1/steve.png", doll.getCustomSkinUrl());
        assertEquals(1.6F, doll.getPose().modelScale);
        assertFalse(doll.isGlowing());
        assertFalse(host.world.method_8320(pos).method_11654(PlayerDollBlock.LIT));
        assertEquals(0, host.world.method_8320(pos).method_26213());
        // Moved one block to the east (the doll faces south), up by 1.5 and scaled: levels 0..3, offsets 0..2
        List<class_2338> hitboxes = hitboxesOf(pos);
        // Four levels times three cells in x gives 12, minus the base cell itself, so 11;
        // pos+(2,3,0) is the far top corner, and nothing lies west of the base.
        assertEquals(11, hitboxes.size(), hitboxes.toString());
        assertTrue(hitboxes.contains(pos.method_10069(2, 3, 0)));
        assertFalse(hitboxes.contains(pos.method_10069(-1, 1, 0)));
    }

    @Test
    void aDollItemUsedOnAHitboxWhileSneakingPlacesTheDollOnTop() {
        class_2338 pos = new class_2338(130, 64, 0);
        use(new class_1799(PlayerDollMod.DISPLAY_DOLL_ITEM), pos);
        // A chibi whose item data gives it a standing pose, so unlike a default chibi it gets a
        // hitbox one block up.
        class_1799 standingChibi = dollWithData(PlayerDollMod.CHIBI_DOLL_ITEM, PlayerDollMod.CHIBI_DOLL_BLOCK_ENTITY_ID, PlayerDollPose.createStanding(), false, true);

        // Without sneaking, the doll's own use wins (its screen opens on the client) and nothing is placed
        use(standingChibi, pos.method_10084());
        // The cell above the display doll's hitbox stays empty.
        assertTrue(host.world.method_8320(pos.method_10086(2)).method_26215());

        host.player.method_5660(true);
        use(standingChibi, pos.method_10084());
        assertSame(PlayerDollMod.CHIBI_DOLL_BLOCK, host.world.method_8320(pos.method_10086(2)).method_26204());
        // The new chibi's hitbox belongs to it, and the display doll's single hitbox below is
        // unchanged.
        assertEquals(List.of(pos.method_10086(3)), hitboxesOf(pos.method_10086(2)));
        assertSame(PlayerDollMod.CHIBI_HITBOX_BLOCK, host.world.method_8320(pos.method_10086(3)).method_26204());
        assertEquals(List.of(pos.method_10084()), hitboxesOf(pos));
    }

    @Test
    void breakingByBaseOrHitboxRemovesTheDollAndDropsItsItemWithDataButNotInCreative() {
        class_2338 byBase = new class_2338(140, 64, 0);
        class_2338 byHitbox = new class_2338(146, 64, 0);
        class_2338 creative = new class_2338(152, 64, 0);
        use(new class_1799(PlayerDollMod.DOLL_ITEM), byBase);
        use(new class_1799(PlayerDollMod.DISPLAY_DOLL_ITEM), byHitbox);
        use(new class_1799(PlayerDollMod.DOLL_ITEM), creative);
        ((PlayerDollBlockEntity) host.world.method_8321(byBase)).setNameTag("Ann");
        ((PlayerDollBlockEntity) host.world.method_8321(byHitbox)).setNameTag("Bob");

        // Pick-block on a hitbox gives the doll's item with its data
        class_2680 hitbox = host.world.method_8320(byHitbox.method_10084());
        class_1799 picked = hitbox.method_26204().method_9574(host.world, byHitbox.method_10084(), hitbox);
        assertSame(PlayerDollMod.DISPLAY_DOLL_ITEM, picked.method_7909());
        assertEquals(PlayerDollMod.DISPLAY_DOLL_BLOCK_ENTITY_ID, data(picked).method_10558("id"));
        assertEquals("Bob", data(picked).method_10558("NameTag"));

        // Breaks the first doll at its base and the display doll at its hitbox cell, then, with
        // creative on, the third doll at its hitbox.
        host.player.field_13974.method_14266(byBase);
        host.player.field_13974.method_14266(byHitbox.method_10084());
        host.player.setCreative(true);
        host.player.field_13974.method_14266(creative.method_10084());

        // Base, hitbox and block entity must all be gone for each of the three, whichever cell was
        // broken.
        for (class_2338 pos : List.of(byBase, byHitbox, creative)) {
            assertTrue(host.world.method_8320(pos).method_26215(), pos.toString());
            assertTrue(host.world.method_8320(pos.method_10084()).method_26215(), pos.method_10084().toString());
            assertEquals(null, host.world.method_8321(pos));
        }
        List<class_1799> fromBase = dropsAt(byBase);
        assertEquals(1, fromBase.size());
        assertSame(PlayerDollMod.DOLL_ITEM, fromBase.get(0).method_7909());
        assertEquals(PlayerDollMod.DOLL_BLOCK_ENTITY_ID, data(fromBase.get(0)).method_10558("id"));
        assertEquals("Ann", data(fromBase.get(0)).method_10558("NameTag"));
        List<class_1799> fromHitbox = dropsAt(byHitbox);
        assertEquals(1, fromHitbox.size(), "one drop, from the base only");
        assertEquals("Bob", data(fromHitbox.get(0)).method_10558("NameTag"));
        // Breaking in creative drops nothing.
        assertEquals(List.of(), dropsAt(creative));
    }

    @Test
    void aBrokenDisplayDollCarriesItsSlotsInItsItemOnly() {
        class_2338 pos = new class_2338(160, 64, 0);
        use(new class_1799(PlayerDollMod.DISPLAY_DOLL_ITEM), pos);
        ((DisplayDollBlockEntity) host.world.method_8321(pos)).setDisplayStack(DisplayDollBlockEntity.SIDE_SLOT, new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM));

        // Breaking the base with a chibi in the side slot yields only the display doll's item.
        host.player.field_13974.method_14266(pos);
        List<class_1799> drops = dropsAt(pos);
        assertEquals(1, drops.size(), "the chibi doll is not dropped beside the item");

        // Placing that item again restores the slot from its block entity data.
        use(drops.get(0), pos);
        DisplayDollBlockEntity placedAgain = (DisplayDollBlockEntity) host.world.method_8321(pos);
        assertSame(PlayerDollMod.CHIBI_DOLL_ITEM, placedAgain.getDisplayStack(DisplayDollBlockEntity.SIDE_SLOT).method_7909());
    }

    @Test
    void hitboxSyncLeavesForeignBlocksAloneAndRemovesStaleHitboxes() {
        class_2338 pos = new class_2338(170, 64, 0);
        class_2338 other = new class_2338(172, 64, 0);
        use(new class_1799(PlayerDollMod.DOLL_ITEM), other);
        class_2680 otherHitbox = host.world.method_8320(other.method_10084());
        // The default state of a new plain class_2248 block, put where the doll's first hitbox
        // would go; the sync must leave it in place.
        class_2680 foreign = new class_2248(class_4970.class_2251.method_9637()).method_9564();
        host.world.method_8501(pos.method_10084(), foreign);
        // A hitbox set up as belonging to pos at level 4 and x offset -2, which the big pose does
        // not cover, so placing the doll must remove it.
        class_2338 staleCell = pos.method_10069(-2, 4, 0);
        host.world.method_8501(staleCell, PlayerDollMod.DOLL_HITBOX_BLOCK.method_9564()
                .method_11657(PlayerDollHitboxBlock.LEVEL, 4)
                .method_11657(PlayerDollHitboxBlock.OFFSET_X, PlayerDollHitboxBlock.encodeOffset(-2))
                .method_11657(PlayerDollHitboxBlock.OFFSET_Z, PlayerDollHitboxBlock.encodeOffset(0)));

        try {
            use(dollWithData(PlayerDollMod.DOLL_ITEM, PlayerDollMod.DOLL_BLOCK_ENTITY_ID, bigPose(), false, true), pos);

            assertSame(foreign, host.world.method_8320(pos.method_10084()));
            assertSame(otherHitbox, host.world.method_8320(other.method_10084()), "the other doll's hitbox stays its own");
            assertSame(PlayerDollMod.DOLL_BLOCK, host.world.method_8320(other).method_26204());
            assertTrue(host.world.method_8320(staleCell).method_26215(), "stale hitbox removed");
            List<class_2338> hitboxes = hitboxesOf(pos);
            // The 11 cells of the big pose minus the three already taken: the foreign block at
            // (0,1,0), the other doll's base at (2,0,0) and its hitbox at (2,1,0).
            assertEquals(8, hitboxes.size(), hitboxes.toString());
            assertTrue(hitboxes.contains(pos.method_10069(2, 3, 0)));
        } finally {
            // clearRange removes only cells that hold block entities, so the foreign block is
            // removed here.
            host.world.method_8650(pos.method_10084(), false);
        }
    }

    @Test
    void theServerTickSetsTheLitStateFromTheConfig() {
        class_2338 plain = new class_2338(180, 64, 0);
        use(new class_1799(PlayerDollMod.DOLL_ITEM), plain);
        // Saves the config value and restores it in finally, so the change does not carry over
        // into later tests on the shared host.
        boolean configured = PlayerDollConfig.isGlowing(PlayerDollConfig.DollType.PLAYER);
        try {
            PlayerDollConfig.setGlowing(PlayerDollConfig.DollType.PLAYER, false);
            // A single server tick must bring LIT in line with glow set to false in the config.
            host.tick();
            assertFalse(host.world.method_8320(plain).method_11654(PlayerDollBlock.LIT));
        } finally {
            PlayerDollConfig.setGlowing(PlayerDollConfig.DollType.PLAYER, configured);
        }
    }
}
