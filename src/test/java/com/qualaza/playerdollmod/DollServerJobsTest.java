package com.qualaza.playerdollmod;

import static com.qualaza.playerdollmod.block.DollBlockTest.data;
import static com.qualaza.playerdollmod.block.DollBlockTest.hitboxesOf;
import static com.qualaza.playerdollmod.block.DollBlockTest.use;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.qualaza.playerdollmod.block.DollBlockTest;
import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.gui.DisplayDollScreen;
import com.qualaza.playerdollmod.mixin.ForgingScreenHandlerAccessor;
import com.qualaza.playerdollmod.screen.DisplayDollScreenHandler;
import com.qualaza.playerdollmod.util.PlayerDollConfig;
import com.qualaza.playerdollmod.util.PlayerDollItemData;
import com.qualaza.playerdollmod.util.PlayerDollPose;

import dev.emi.trinkets.api.SlotReference;
import dev.emi.trinkets.api.SlotType;
import dev.emi.trinkets.api.Trinket;
import dev.emi.trinkets.api.TrinketInventory;
import dev.emi.trinkets.api.TrinketsApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1533;
import net.minecraft.class_1706;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3244;
import net.minecraft.class_3914;
import net.minecraft.class_4597;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.ExampleHost;

/** The server-side doll jobs (name tag, pose, glow and cape, embedded skin, display doll, item frame, join repair, anvil, headwear; of the player ID only its distance check), started as a player does them, at x 100..199, z 20. */
class DollServerJobsTest {
    private static final ExampleHost host = ExampleHost.boot();
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));

    @AfterEach
    void cleanUp() {
        host.client.field_1774.method_1466(host.client.method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_RELEASE, 0);
        DollBlockTest.clearRange();
        host.player.field_7512.method_34254(class_1799.field_8037);
        for (int slot : new int[] {9, 10, 20, 39}) {
            host.player.method_31548().method_5447(slot, class_1799.field_8037);
            host.clientPlayer.method_31548().method_5447(slot, class_1799.field_8037);
        }
        host.player.method_7274().method_5447(5, class_1799.field_8037);
        host.tick();
        DollBlockTest.clearRange();
    }

    private static PlayerDollBlockEntity placeDoll(class_1792 item, int x) {
        class_2338 pos = new class_2338(x, 64, 20);
        use(new class_1799(item), pos);
        return (PlayerDollBlockEntity) host.world.method_8321(pos);
    }

    private static class_1799 withBareData(class_1792 item) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("NameTag", "kept");
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
        return stack;
    }

    @Test
    void nameTagPayloadSetsTheSanitisedTagOnBothSidesButNotFromAfar() {
        PlayerDollBlockEntity doll = placeDoll(PlayerDollMod.DOLL_ITEM, 100);
        class_2338 pos = doll.method_11016();
        ClientPlayNetworking.send(new PlayerDollMod.NameTagPayload(pos, " &aHi\u0007 there "));
        host.tick();
        assertEquals("&aHi there", doll.getNameTag());
        assertEquals("&aHi there", ((PlayerDollBlockEntity) host.clientWorld.method_8321(pos)).getNameTag());

        host.player.method_5814(pos.method_10263() + 0.5, 64.0, pos.method_10260() + 9.0);
        ClientPlayNetworking.send(new PlayerDollMod.NameTagPayload(pos, "far"));
        host.tick();
        assertEquals("&aHi there", doll.getNameTag());
    }

    @Test
    void dollPayloadFromAfarLeavesThePlayerIdAlone() throws Exception {
        PlayerDollBlockEntity doll = placeDoll(PlayerDollMod.DOLL_ITEM, 105);
        class_2338 pos = doll.method_11016();
        host.player.method_5814(pos.method_10263() + 0.5, 64.0, pos.method_10260() + 9.0);
        ClientPlayNetworking.send(new PlayerDollMod.DollPayload(pos, "Far_Name"));
        for (int i = 0; i < 20; i++) {
            host.tick();
            Thread.sleep(10);
        }
        assertNotEquals("Far_Name", doll.getProfile().getName());
    }

    @Test
    void nameTagsLoseControlCharactersAreCutAt64CharactersAndBlankIsEmpty() {
        PlayerDollBlockEntity doll = new PlayerDollBlockEntity(class_2338.field_10980, PlayerDollMod.DOLL_BLOCK.method_9564());
        doll.setNameTag("a\nb\tc\u0000d");
        assertEquals("abcd", doll.getNameTag());
        doll.setNameTag("x".repeat(70));
        assertEquals("x".repeat(64), doll.getNameTag());
        // A character of two chars that would pass 64 is left out whole
        doll.setNameTag("y".repeat(63) + "\uD83D\uDE00");
        assertEquals("y".repeat(63), doll.getNameTag());
        doll.setNameTag(" \t ");
        assertEquals("", doll.getNameTag());
    }

    @Test
    void posePayloadStoresTheClampedPoseAndResyncsTheHitboxes() {
        PlayerDollBlockEntity doll = placeDoll(PlayerDollMod.DOLL_ITEM, 110);
        class_2338 pos = doll.method_11016();
        PlayerDollPose pose = DollBlockTest.bigPose();
        pose.modelScale = 3.0F;
        pose.offsetY = 4.0F;
        ClientPlayNetworking.send(new PlayerDollMod.PosePayload(pos, pose));
        host.tick();
        assertEquals(1.6F, doll.getPose().modelScale);
        assertEquals(1.5F, doll.getPose().offsetY);
        assertEquals(11, hitboxesOf(pos).size());
        // Not from afar
        host.player.method_5814(pos.method_10263() + 0.5, 64.0, pos.method_10260() + 9.0);
        ClientPlayNetworking.send(new PlayerDollMod.PosePayload(pos, new PlayerDollPose()));
        host.tick();
        assertEquals(1.6F, doll.getPose().modelScale);
        host.player.method_5814(pos.method_10263() + 0.5, 64.0, pos.method_10260() + 3.5);

        // Lower bounds are clamped too; angles are left alone
        pose = new PlayerDollPose();
        pose.modelScale = 0.1F;
        pose.leftArmOffsetY = -20.0F;
        pose.widthScale = 0.1F;
        pose.offsetY = -1.0F;
        pose.leftLegPitch = 7.0F;
        ClientPlayNetworking.send(new PlayerDollMod.PosePayload(pos, pose));
        host.tick();
        assertEquals(0.5F, doll.getPose().modelScale);
        assertEquals(-8.0F, doll.getPose().leftArmOffsetY);
        assertEquals(0.65F, doll.getPose().widthScale);
        assertEquals(-0.43F, doll.getPose().offsetY);
        assertEquals(7.0F, doll.getPose().leftLegPitch);

        ClientPlayNetworking.send(new PlayerDollMod.PosePayload(pos, new PlayerDollPose()));
        host.tick();
        assertEquals(List.of(pos.method_10084()), hitboxesOf(pos));

        // Lying (body pitched 90 degrees, scaled up): every cell it is drawn in holds a hitbox, which breaks it
        pose = new PlayerDollPose();
        pose.modelScale = 1.6F;
        pose.bodyPitch = (float) Math.PI / 2;
        ClientPlayNetworking.send(new PlayerDollMod.PosePayload(pos, pose));
        host.tick();
        Set<class_2338> drawn = drawnCells(pos);
        assertTrue(drawn.contains(pos.method_10069(0, 0, -2)), drawn.toString());
        assertTrue(hitboxesOf(pos).containsAll(drawn), drawn + " in " + hitboxesOf(pos));
        host.player.field_13974.method_14266(pos.method_10069(0, 0, -2));
        assertTrue(host.world.method_8320(pos).method_26215());
    }

    /** The cells but the base that the client draws the doll's head, body, arms and legs in (points of each box). */
    private static Set<class_2338> drawnCells(class_2338 base) {
        Map<String, float[]> boxes = Map.of("head", new float[] {-4, -8, -4, 4, 0, 4}, "body", new float[] {-4, 0, -2, 4, 12, 2},
                "right_arm", new float[] {-3, -2, -2, 1, 10, 2}, "left_arm", new float[] {-1, -2, -2, 3, 10, 2},
                "right_leg", new float[] {-2, 0, -2, 2, 12, 2}, "left_leg", new float[] {-2, 0, -2, 2, 12, 2});
        Set<class_2338> cells = new HashSet<>();
        for (class_4597.Draw draw : host.client.render(0, 0).method_51450().draws) {
            float[] box = boxes.get(draw.what().split(" ")[0]);
            if (box == null || draw.pose().getTranslation(new Vector3f()).distance(base.method_10263(), base.method_10264(), base.method_10260()) > 4) continue;
            for (int i = 0; i < 125; i++) {
                Vector3f point = draw.pose().transformPosition(new Vector3f(
                        box[0] + (box[3] - box[0]) * (i % 5) / 4, box[1] + (box[4] - box[1]) * (i / 5 % 5) / 4,
                        box[2] + (box[5] - box[2]) * (i / 25) / 4).div(16.0F));
                cells.add(new class_2338((int) Math.floor(point.x), (int) Math.floor(point.y), (int) Math.floor(point.z)));
            }
        }
        cells.remove(base);
        return cells;
    }

    @Test
    void glowConfigIsSavedAndADollsOwnOverrideWinsUntilTurnedOff() throws Exception {
        PlayerDollBlockEntity doll = placeDoll(PlayerDollMod.DOLL_ITEM, 120);
        class_2338 pos = doll.method_11016();
        boolean[] configured = new boolean[3];
        for (PlayerDollConfig.DollType type : PlayerDollConfig.DollType.values()) configured[type.ordinal()] = PlayerDollConfig.isGlowing(type);
        try {
            // Only an operator (level 2) changes the server's config
            ClientPlayNetworking.send(new PlayerDollMod.GlowConfigPayload(!configured[0], !configured[1], !configured[2]));
            host.tick();
            for (PlayerDollConfig.DollType type : PlayerDollConfig.DollType.values()) assertEquals(configured[type.ordinal()], PlayerDollConfig.isGlowing(type));
            host.server.operators.put(STEVE, 2);
            ClientPlayNetworking.send(new PlayerDollMod.GlowConfigPayload(false, true, false));
            host.tick();
            var saved = JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("playerdollmod.json"))).getAsJsonObject();
            assertFalse(saved.get("glow_player").getAsBoolean());
            assertTrue(saved.get("glow_chibi").getAsBoolean());
            assertFalse(saved.get("glow_display").getAsBoolean());
            assertFalse(doll.isGlowing());
            assertTrue(doll.isCapeVisible());
            assertEquals(0, host.world.method_8320(pos).method_26213());

            ClientPlayNetworking.send(new PlayerDollMod.VisibleConfigPayload(pos, true, true, false));
            host.tick();
            assertTrue(doll.isGlowing());
            assertFalse(doll.isCapeVisible());
            assertEquals(15, host.world.method_8320(pos).method_26213());
            assertTrue(host.clientWorld.method_8320(pos).method_11654(PlayerDollBlock.LIT));
            assertFalse(((PlayerDollBlockEntity) host.clientWorld.method_8321(pos)).isCapeVisible());

            // Override off: the doll's own values are kept but the config's count
            ClientPlayNetworking.send(new PlayerDollMod.VisibleConfigPayload(pos, false, true, false));
            host.tick();
            assertFalse(doll.isGlowing());
            assertTrue(doll.isCapeVisible());
            assertFalse(host.world.method_8320(pos).method_11654(PlayerDollBlock.LIT));

            host.player.method_5814(pos.method_10263() + 0.5, 64.0, pos.method_10260() + 9.0);
            ClientPlayNetworking.send(new PlayerDollMod.VisibleConfigPayload(pos, true, true, false));
            host.tick();
            assertFalse(doll.isGlowing());
        } finally {
            host.server.operators.remove(STEVE);
            for (PlayerDollConfig.DollType type : PlayerDollConfig.DollType.values()) PlayerDollConfig.setGlowing(type, configured[type.ordinal()]);
        }
    }

    @Test
    void skinDataPayloadEmbedsThePngInTheDollButNotFromAfar() {
        PlayerDollBlockEntity doll = placeDoll(PlayerDollMod.DOLL_ITEM, 130);
        class_2338 pos = doll.method_11016();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        ClientPlayNetworking.send(new PlayerDollMod.SkinDataPayload(pos, png, true));
        host.tick();
        assertArrayEquals(png, doll.getCustomSkinData());
        assertTrue(doll.isCustomSkinSlim());
        assertArrayEquals(png, doll.method_38244(host.world.method_30349()).method_10547("CustomSkinData"));

        host.player.method_5814(pos.method_10263() + 0.5, 64.0, pos.method_10260() + 9.0);
        ClientPlayNetworking.send(new PlayerDollMod.SkinDataPayload(pos, new byte[] {7}, false));
        host.tick();
        assertArrayEquals(png, doll.getCustomSkinData());
    }

    @Test
    void displayDollOpensItsTwoChibiSlotsSetsItsSideHeightAndKeepsThemWhenSaved() {
        DisplayDollBlockEntity doll = (DisplayDollBlockEntity) placeDoll(PlayerDollMod.DISPLAY_DOLL_ITEM, 140);
        class_2338 pos = doll.method_11016();
        host.player.method_31548().method_5447(9, new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM, 3));
        host.player.method_31548().method_5447(10, new class_1799(PlayerDollMod.DOLL_ITEM));
        use(class_1799.field_8037, pos);
        DisplayDollScreenHandler handler = assertInstanceOf(DisplayDollScreenHandler.class, host.player.field_7512);
        assertEquals(pos, handler.getPos());
        assertInstanceOf(DisplayDollScreen.class, host.client.field_1755);
        int syncId = handler.field_7763;

        // Shift-clicks: the chibi stack fills both slots with one each, the player doll stays in the inventory
        host.client.field_1761.method_2906(syncId, 2, 0, class_1713.field_7794, host.clientPlayer);
        host.client.field_1761.method_2906(syncId, 3, 0, class_1713.field_7794, host.clientPlayer);
        host.tick();
        assertEquals(1, doll.getDisplayStack(DisplayDollBlockEntity.SIDE_SLOT).method_7947());
        assertEquals(1, doll.getDisplayStack(DisplayDollBlockEntity.HEAD_SLOT).method_7947());
        assertEquals(1, host.player.method_31548().method_5438(9).method_7947());
        assertSame(PlayerDollMod.DOLL_ITEM, host.player.method_31548().method_5438(10).method_7909());
        // and a slot's chibi goes back
        host.client.field_1761.method_2906(syncId, 0, 0, class_1713.field_7794, host.clientPlayer);
        host.tick();
        assertTrue(doll.getDisplayStack(DisplayDollBlockEntity.SIDE_SLOT).method_7960());
        assertEquals(2, host.player.method_31548().method_5438(9).method_7947());

        ClientPlayNetworking.send(new PlayerDollMod.DisplaySideOffsetPayload(pos, 2.0F));
        host.tick();
        assertEquals(DisplayDollBlockEntity.MAX_SIDE_Y_OFFSET, doll.getSideYOffset());
        ClientPlayNetworking.send(new PlayerDollMod.DisplaySideOffsetPayload(pos, Float.NaN));
        host.tick();
        assertEquals(DisplayDollBlockEntity.MAX_SIDE_Y_OFFSET, doll.getSideYOffset());

        DisplayDollBlockEntity loaded = new DisplayDollBlockEntity(pos, doll.method_11010());
        loaded.method_58690(doll.method_38244(host.world.method_30349()), host.world.method_30349());
        assertTrue(loaded.getDisplayStack(DisplayDollBlockEntity.SIDE_SLOT).method_7960());
        assertSame(PlayerDollMod.CHIBI_DOLL_ITEM, loaded.getDisplayStack(DisplayDollBlockEntity.HEAD_SLOT).method_7909());
        assertEquals(DisplayDollBlockEntity.MAX_SIDE_Y_OFFSET, loaded.getSideYOffset());

        host.player.method_5814(pos.method_10263() + 0.5, 64.0, pos.method_10260() + 9.0);
        ClientPlayNetworking.send(new PlayerDollMod.DisplaySideOffsetPayload(pos, 0.0F));
        host.tick();
        assertEquals(DisplayDollBlockEntity.MAX_SIDE_Y_OFFSET, doll.getSideYOffset());
    }

    @Test
    void frameToggleFlipsTheBackViewOfPlayerAndChibiDollsOnCtrlRightClick() {
        class_1533 frame = new class_1533(host.world);
        frame.method_5814(150.5, 65.0, 20.5);
        frame.method_6933(new class_1799(PlayerDollMod.DOLL_ITEM), true);
        frame.method_6939(3);
        host.world.method_8649(frame);
        class_1533 displayFrame = new class_1533(host.world);
        displayFrame.method_5814(152.5, 65.0, 20.5);
        displayFrame.method_6933(new class_1799(PlayerDollMod.DISPLAY_DOLL_ITEM), true);
        host.world.method_8649(displayFrame);

        host.player.method_5814(150.5, 64.0, 29.5);
        ClientPlayNetworking.send(new PlayerDollMod.FrameTogglePayload(frame.method_5628()));
        host.tick();
        assertFalse(PlayerDollItemData.isBackViewInFrame(frame.method_6940()), "not from over 8 blocks away");
        host.player.method_5814(150.5, 64.0, 23.5);
        ClientPlayNetworking.send(new PlayerDollMod.FrameTogglePayload(frame.method_5628()));
        ClientPlayNetworking.send(new PlayerDollMod.FrameTogglePayload(displayFrame.method_5628()));
        host.tick();
        assertTrue(PlayerDollItemData.isBackViewInFrame(frame.method_6940()));
        assertEquals(3, frame.method_6934());
        assertNull(displayFrame.method_6940().method_57824(class_9334.field_49628), "only player and chibi dolls turn");

        // Ctrl+right-click sends the toggle instead of turning the item
        host.client.field_1774.method_1466(host.client.method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_PRESS, 0);
        assertNotEquals(class_1269.field_5811, host.client.field_1761.method_2905(host.clientPlayer, frame, class_1268.field_5808));
        host.tick();
        assertFalse(PlayerDollItemData.isBackViewInFrame(frame.method_6940()));
        assertNull(frame.method_6940().method_57824(class_9334.field_49628), "custom data removed when empty");
        assertEquals(3, frame.method_6934());

        host.client.field_1774.method_1466(host.client.method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_RELEASE, 0);
        host.client.field_1761.method_2905(host.clientPlayer, frame, class_1268.field_5808);
        host.tick();
        assertEquals(4, frame.method_6934(), "a plain right-click turns the item");
        assertFalse(PlayerDollItemData.isBackViewInFrame(frame.method_6940()));
    }

    @Test
    void joiningRepairsDollStacksWithoutABlockEntityIdAndResyncsTheScreen() {
        host.player.method_31548().method_5447(20, withBareData(PlayerDollMod.DOLL_ITEM));
        host.player.method_7274().method_5447(5, withBareData(PlayerDollMod.CHIBI_DOLL_ITEM));
        host.player.field_7512.method_34254(withBareData(PlayerDollMod.DISPLAY_DOLL_ITEM));
        int syncs = host.player.field_7512.syncs;

        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(host.player, host.player.field_13987.client), null, host.server);
        host.tick();
        assertEquals(PlayerDollMod.DOLL_BLOCK_ENTITY_ID, data(host.player.method_31548().method_5438(20)).method_10558("id"));
        assertEquals(PlayerDollMod.CHIBI_DOLL_BLOCK_ENTITY_ID, data(host.player.method_7274().method_5438(5)).method_10558("id"));
        assertEquals(PlayerDollMod.DISPLAY_DOLL_BLOCK_ENTITY_ID, data(host.player.field_7512.method_34255()).method_10558("id"));
        assertEquals("kept", data(host.player.method_31548().method_5438(20)).method_10558("NameTag"));
        assertEquals(syncs + 1, host.player.field_7512.syncs);
    }

    @Test
    void anvilRenameSetsThePlayerIdWithTheOfflineUuidThenTheLookedUpProfile() throws Exception {
        class_1706 anvil = new class_1706(1, host.player.method_31548(), class_3914.field_17304);
        host.player.field_7512 = anvil;
        ForgingScreenHandlerAccessor slots = (ForgingScreenHandlerAccessor) anvil;
        // A skin URL on loopback: its lookup needs no network
        String id = "http://127.0.0.1/anvil-test-skin.png";
        slots.playerdollmod$getInput().method_5447(0, new class_1799(PlayerDollMod.DOLL_ITEM));
        // The name arrives as the game's rename packet does: a task the network thread hands to the server
        class_1799[] renamed = new class_1799[1];
        CompletableFuture.runAsync(() -> host.server.execute(() -> {
            anvil.method_7625(id);
            renamed[0] = slots.playerdollmod$getOutput().method_5438(0).method_7972();
        })).join();
        host.tick();

        class_2487 result = data(renamed[0]);
        assertEquals(id, result.method_10558("PlayerName"));
        assertEquals(PlayerDollMod.DOLL_BLOCK_ENTITY_ID, result.method_10558("id"));
        assertEquals(PlayerDollBlockEntity.resolvePreviewOfflineUuid(id), result.method_25926("PlayerUUID"));
        for (int i = 0; i < 1000 && !data(slots.playerdollmod$getOutput().method_5438(0)).method_10545("CustomSkinUrl"); i++) {
            Thread.sleep(10);
            host.tick();
        }
        result = data(slots.playerdollmod$getOutput().method_5438(0));
        assertEquals(id, result.method_10558("CustomSkinUrl"), "recomputed when the lookup ended");
        assertEquals(UUID.nameUUIDFromBytes(("CustomSkinTexture:" + id).getBytes(StandardCharsets.UTF_8)), result.method_25926("PlayerUUID"));

        // A second input item, an emptied name or another kind of doll: no player ID
        slots.playerdollmod$getInput().method_5447(1, new class_1799(PlayerDollMod.DOLL_ITEM));
        anvil.method_7625("Other");
        assertTrue(slots.playerdollmod$getOutput().method_5438(0).method_7960());
        class_1799 named = new class_1799(PlayerDollMod.DOLL_ITEM);
        named.method_57379(class_9334.field_49631, class_2561.method_43470("Old"));
        slots.playerdollmod$getInput().method_5447(1, class_1799.field_8037);
        slots.playerdollmod$getInput().method_5447(0, named);
        anvil.method_7625("");
        assertNull(slots.playerdollmod$getOutput().method_5438(0).method_57824(class_9334.field_49611));
        slots.playerdollmod$getInput().method_5447(0, new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM));
        anvil.method_7625("Other");
        assertEquals("Other", slots.playerdollmod$getOutput().method_5438(0).method_7964().getString());
        assertNull(slots.playerdollmod$getOutput().method_5438(0).method_57824(class_9334.field_49611));
    }

    @Test
    void aChibiDollUsedInAirIsWornOnTheHeadAndFitsOnlyTheHeadTrinketSlot() {
        class_1799 helmet = new class_1799(PlayerDollMod.DOLL_ITEM);
        host.player.method_5673(class_1304.field_6169, helmet);
        class_1799 chibi = new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM);
        host.player.method_6122(class_1268.field_5808, chibi);
        host.player.field_13974.method_14256(host.player, host.world, chibi, class_1268.field_5808);
        assertSame(PlayerDollMod.CHIBI_DOLL_ITEM, host.player.method_6118(class_1304.field_6169).method_7909());
        assertSame(PlayerDollMod.DOLL_ITEM, host.player.method_5998(class_1268.field_5808).method_7909(), "swapped into the hand");

        // Trinkets' data gives the player the one slot head/head, whose tag holds only the chibi; the chibi refuses other slots
        List<TrinketInventory> slots = TrinketsApi.getTrinketComponent(host.player);
        assertEquals(List.of(new SlotType("head", "head")), slots.stream().map(TrinketInventory::getSlotType).toList());
        assertFalse(slots.get(0).insert(new class_1799(PlayerDollMod.DOLL_ITEM)));
        assertTrue(slots.get(0).insert(new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM)));
        Trinket trinket = TrinketsApi.getTrinket(PlayerDollMod.CHIBI_DOLL_ITEM);
        assertFalse(trinket.canEquip(chibi, new SlotReference(new TrinketInventory(new SlotType("head", "face"), host.player), 0), host.player));
        assertFalse(trinket.canEquip(chibi, new SlotReference(new TrinketInventory(new SlotType("chest", "head"), host.player), 0), host.player));
    }

    @Test
    void playerIdsAreShownByTheirSource() {
        assertEquals("Alex", PlayerDollItemData.toDisplayPlayerName("T_alex"));
        assertEquals("Notch", PlayerDollItemData.toDisplayPlayerName(" Notch "));
        assertEquals("LittleSkin#123", PlayerDollItemData.toDisplayPlayerName("ls:123"));
        assertEquals("LittleSkin#45", PlayerDollItemData.toDisplayPlayerName("TID:45"));
        assertEquals("LittleSkin#678", PlayerDollItemData.toDisplayPlayerName("https://littleskin.cn/texture/678"));
        assertEquals("NameMC#ab12", PlayerDollItemData.toDisplayPlayerName("nm:ab12"));
        assertEquals("NameMC#0123456789abcdef", PlayerDollItemData.toDisplayPlayerName("https://s.namemc.com/i/0123456789abcdef.png"));
        assertEquals("NameMC#0123456789abcdef", PlayerDollItemData.toDisplayPlayerName("0123456789ABCDEF"));
        assertEquals("Skin URL", PlayerDollItemData.toDisplayPlayerName("https://example.com/skins/me.png"));
    }
}
