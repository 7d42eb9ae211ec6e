/*
 * Drives the player doll's setup screen and the screens it opens, through the shared screen
 * driver, against dolls placed in the test world. Text typed into the ID and name tag fields must
 * reach the server block entity on Enter, and Escape must send nothing. Importing a skin goes
 * through a picked file; a PNG of the wrong size is refused and leaves the stored data as it was.
 * The settings screen changes global glow and cape values per doll type and saves them to the
 * config file, or switches the doll to its own values, and the LIT property of the client block
 * state shows the result. Tests that change global config restore it in finally.
 */
package com.qualaza.playerdollmod.client.gui;

import static com.qualaza.playerdollmod.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.util.PlayerDollConfig;
import com.qualaza.playerdollmod.util.PlayerDollConfig.DollType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PlayerDollScreenTest {
    @AfterEach
    void leaveScreen() {
        // Closes any screen left open, so each test opens its own.
        leave();
    }

    @Test
    void setupScreenSendsIdAndNameTagOnEnterAndThePreviewShowsTheSkin() throws Exception {
        class_2338 pos = new class_2338(400, 64, 0);
        place(PlayerDollMod.DOLL_ITEM, pos);
        assertInstanceOf(PlayerDollScreen.class, rightClick(pos));
        // skinUrl gives a URL serving the PNG. It is typed without clicking first, so the ID field
        // takes the text as the screen opens.
        String url = skinUrl(png("served", 64, 64));
        type(url);
        clickText(drawn(), tr("playerdollmod.screen.id_setup.name_tag_hint"));
        // The name tag keeps its & code as typed; the block entity stores this raw text.
        type("Hi &aBob");
        key(GLFW.GLFW_KEY_ENTER);
        assertNull(screen());

        PlayerDollBlockEntity doll = serverDoll(pos);
        // The ID is polled with waitFor, and once it has arrived, the custom skin URL and the name
        // tag are checked at once.
        waitFor("the doll's ID", () -> url.equals(doll.getProfile().getName()));
        assertEquals(url, doll.getCustomSkinUrl());
        assertEquals("Hi &aBob", doll.getNameTag());

        rightClick(pos);
        // The reopened screen's preview must end up drawn with a texture under remote_skins/,
        // which can take until the served skin has loaded.
        waitFor("the preview drawn with the doll's skin", () -> render(0, 0).method_51450().draws.stream()
                .map(class_4597.Draw::layer).anyMatch(layer -> layer.texture() != null && layer.texture().toString().contains("remote_skins/")));
    }

    @Test
    void importSkinPicksAPngInTheFileDialogAndTheCacheSettingsAndPoseButtonsOpenTheirTargets() throws Exception {
        class_2338 pos = new class_2338(402, 64, 0);
        place(PlayerDollMod.CHIBI_DOLL_ITEM, pos);
        // The chibi opens the same setup screen class. The reference is kept to check, with
        // assertSame, that returning from settings gives back this very screen.
        PlayerDollScreen setup = (PlayerDollScreen) rightClick(pos);
        Path skin = png("good", 64, 64);
        pickFile(skin, () -> clickButton("playerdollmod.screen.skin.import"));
        PlayerDollBlockEntity doll = serverDoll(pos);
        assertTrue(doll.hasCustomSkinData(), "SkinDataPayload reached the server");
        assertTrue(shows(drawn(), "playerdollmod.screen.skin.imported", skin.getFileName().toString()));

        // Keeps the first import's bytes to prove that the refused 64×48 file leaves them
        // unchanged.
        byte[] imported = doll.getCustomSkinData();
        pickFile(png("wrong-size", 64, 48), () -> clickButton("playerdollmod.screen.skin.import"));
        assertTrue(shows(drawn(), "playerdollmod.screen.skin.import_failed"));
        assertArrayEquals(imported, doll.getCustomSkinData());

        // The cache folder icon is found by its fill colour. Clicking inside it must open the game
        // directory's playerdollmod-cache/skins, the last entry in the list of opened files.
        int[] folderIcon = fill(drawn(), "ffe4eef7");
        click(folderIcon[0] + 3, folderIcon[1] + 1);
        List<java.io.File> opened = class_156.method_668().opened;
        assertEquals(HOST.client.field_1697.toPath().resolve("playerdollmod-cache/skins").toFile(), opened.get(opened.size() - 1));
        assertTrue(shows(drawn(), "playerdollmod.screen.id_setup.status.cache_opened"));

        clickButton("playerdollmod.screen.id_setup.settings_button");
        assertInstanceOf(PlayerDollSettingsScreen.class, screen());
        key(GLFW.GLFW_KEY_ESCAPE);
        assertSame(setup, screen());
        clickButton("playerdollmod.screen.id_setup.pose_button");
        assertInstanceOf(PlayerDollPoseScreen.class, screen());
    }

    @Test
    void settingsScreenSetsGlobalGlowAndCapePerTypeAndThisDollsOwnValues() throws Exception {
        class_2338 pos = new class_2338(404, 64, 0);
        class_2338 chibiPos = new class_2338(406, 64, 0);
        place(PlayerDollMod.CHIBI_DOLL_ITEM, chibiPos);
        place(PlayerDollMod.DOLL_ITEM, pos);
        // The global values are saved for the finally block, because the config is shared with the
        // other tests and written to a file.
        boolean chibiGlow = PlayerDollConfig.isGlowing(DollType.CHIBI);
        boolean displayCape = PlayerDollConfig.isCapeEnabled(DollType.DISPLAY);
        try {
            PlayerDollConfig.setGlowing(DollType.CHIBI, true);
            PlayerDollConfig.setCapeEnabled(DollType.DISPLAY, true);
            class_437 setup = rightClick(pos);
            clickButton("playerdollmod.screen.id_setup.settings_button");
            // Section 0 is glow and section 1 is cape. Since both values were set true first, each
            // toggle turns one off.
            toggle(0, "playerdollmod.screen.settings.type.chibi");
            toggle(1, "playerdollmod.screen.settings.type.display");
            assertFalse(PlayerDollConfig.isGlowing(DollType.CHIBI));
            assertFalse(PlayerDollConfig.isCapeEnabled(DollType.DISPLAY));
            // Spaces are stripped from the saved JSON so the checks hold however the file is
            // spaced.
            String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("playerdollmod.json")).replace(" ", "");
            assertTrue(saved.contains("\"glow_chibi\":false") && saved.contains("\"cape_display\":false"), saved);
            // After two ticks the chibi's client block state has LIT off, while the player doll
            // still glows because only chibi glow changed.
            HOST.tick();
            HOST.tick();
            assertFalse(HOST.clientWorld.method_8320(chibiPos).method_11654(PlayerDollBlock.LIT), "the chibi doll no longer glows");
            assertTrue(HOST.clientWorld.method_8320(pos).method_11654(PlayerDollBlock.LIT));

            // This button gives the doll its own values. The screen then shows one row per section
            // for this doll's type alone, so no chibi label remains.
            clickButton("playerdollmod.screen.settings.scope.global");
            PlayerDollBlockEntity doll = serverDoll(pos);
            assertTrue(doll.hasVisibleOverride(), "VisibleConfigPayload switched the doll to its own values");
            assertTrue(findAll(drawn(), tr("playerdollmod.screen.settings.type.chibi")).isEmpty(), "one row per section, this doll's");
            // Toggling the player row in both sections turns off the doll's own glow and cape,
            // while the global player glow stays on.
            toggle(0, "playerdollmod.screen.settings.type.player");
            toggle(1, "playerdollmod.screen.settings.type.player");
            assertFalse(doll.isGlowingOwnValue());
            assertFalse(doll.isCapeVisibleOwnValue());
            assertTrue(PlayerDollConfig.isGlowing(DollType.PLAYER));
            HOST.tick();
            HOST.tick();
            assertFalse(HOST.clientWorld.method_8320(pos).method_11654(PlayerDollBlock.LIT));

            key(GLFW.GLFW_KEY_ESCAPE);
            assertSame(setup, screen());
        } finally {
            PlayerDollConfig.setGlowing(DollType.CHIBI, chibiGlow);
            PlayerDollConfig.setCapeEnabled(DollType.DISPLAY, displayCape);
        }
    }

    @Test
    void eachFieldTakesOnlyItsCharactersAndEscapeSendsNothing() throws Exception {
        class_2338 pos = new class_2338(408, 64, 0);
        place(PlayerDollMod.DOLL_ITEM, pos);
        rightClick(pos);
        // "Ab c<é_9 " shows as "Abc_9": the space, < and é are refused, with an invalid-character
        // status shown.
        type("Ab c<é_9 ");
        List<String> drawn = drawn();
        assertNotNull(find(drawn, "Abc_9"), "the ID field refused the space, < and é");
        assertTrue(shows(drawn, "playerdollmod.screen.id_setup.status.invalid_char"));
        clickText(drawn, tr("playerdollmod.screen.id_setup.name_tag_hint"));
        // Twenty repeats make 80 characters. The field keeps the first 64, which are 16 repeats of
        // the four-character piece.
        type("é < ".repeat(20));
        assertNotNull(find(drawn(), "é < ".repeat(16)), "the name tag takes any text, up to 64 characters");
        // The hints name the keys the screen handles
        assertNotNull(find(drawn(), "Press Enter to apply"));
        assertNotNull(find(drawn(), "Enter: apply"));
        // Escape sends nothing, so the name stays T_alex and the name tag stays empty.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(screen());
        HOST.tick();
        PlayerDollBlockEntity doll = serverDoll(pos);
        assertEquals("T_alex", doll.getProfile().getName());
        assertEquals("", doll.getNameTag());
    }

    @Test
    void enterWithAnEmptyIdOnADollWithAnImportedSkinSendsOnlyTheNameTag() throws Exception {
        class_2338 pos = new class_2338(409, 64, 0);
        place(PlayerDollMod.DOLL_ITEM, pos);
        PlayerDollBlockEntity doll = serverDoll(pos);
        // The server doll gets a URL name and then embedded skin bytes directly. Only the name tag
        // is typed, so Enter must send the tag alone and keep the imported skin.
        String url = skinUrl(png("kept", 64, 64));
        doll.setPlayerName(url);
        waitFor("the doll's ID", () -> url.equals(doll.getProfile().getName()));
        doll.setEmbeddedSkin(Files.readAllBytes(png("kept", 64, 64)), false);
        HOST.tick();
        rightClick(pos);
        clickText(drawn(), tr("playerdollmod.screen.id_setup.name_tag_hint"));
        type("Kept");
        key(GLFW.GLFW_KEY_ENTER);
        // Twenty ticks give any further payload time to reach the server before the checks.
        for (int i = 0; i < 20; i++) HOST.tick();
        assertEquals("Kept", doll.getNameTag());
        assertTrue(doll.hasCustomSkinData(), "no DollPayload: it would have replaced the imported skin");
    }

    @Test
    void thisDollsScopeStartsFromTheGlobalValueAndSwitchingBackFollowsTheGlobalAgain() throws Exception {
        class_2338 pos = new class_2338(405, 64, 2);
        place(PlayerDollMod.DOLL_ITEM, pos);
        boolean playerGlow = PlayerDollConfig.isGlowing(DollType.PLAYER);
        try {
            PlayerDollConfig.setGlowing(DollType.PLAYER, true);
            rightClick(pos);
            clickButton("playerdollmod.screen.id_setup.settings_button");
            // Global player glow is turned off first, so the doll's own value, when the scope
            // switches, starts from that off value.
            toggle(0, "playerdollmod.screen.settings.type.player");
            clickButton("playerdollmod.screen.settings.scope.global");
            PlayerDollBlockEntity doll = serverDoll(pos);
            assertTrue(doll.hasVisibleOverride());
            assertFalse(doll.isGlowingOwnValue(), "this doll's glow starts from the global value (off)");
            // Toggling in this doll's scope turns on only the doll's glow.
            toggle(0, "playerdollmod.screen.settings.type.player");
            HOST.tick();
            assertTrue(HOST.clientWorld.method_8320(pos).method_11654(PlayerDollBlock.LIT), "this doll glows, the global stays off");

            key(GLFW.GLFW_KEY_ESCAPE);
            clickButton("playerdollmod.screen.id_setup.settings_button");
            // The single-scope button returns the doll to the global values: the override clears,
            // LIT follows the global off value, and the chibi label shows in both sections again.
            clickButton("playerdollmod.screen.settings.scope.single");
            assertFalse(doll.hasVisibleOverride());
            HOST.tick();
            assertFalse(HOST.clientWorld.method_8320(pos).method_11654(PlayerDollBlock.LIT), "back on the global value (off)");
            assertEquals(2, findAll(drawn(), tr("playerdollmod.screen.settings.type.chibi")).size(), "the three global rows again");
        } finally {
            PlayerDollConfig.setGlowing(DollType.PLAYER, playerGlow);
        }
    }

    /** Clicks the on/off button beside a type's label: section 0 is glow, 1 is cape. */
    private static void toggle(int section, String typeKey) {
        // Takes the label's occurrence for the given section, then the first text line starting
        // with "[" whose y is 6 above the label's. The click lands 3 pixels into that button,
        // level with the label.
        List<String> drawn = drawn();
        int[] label = findAll(drawn, tr(typeKey)).get(section);
        String[] button = drawn.stream().map(line -> line.split(" ", 4))
                .filter(p -> p[0].equals("text") && p[2].equals(String.valueOf(label[1] - 6)) && p[3].startsWith("["))
                .findFirst().orElseThrow();
        click(Integer.parseInt(button[1]) + 3, label[1]);
    }
}
