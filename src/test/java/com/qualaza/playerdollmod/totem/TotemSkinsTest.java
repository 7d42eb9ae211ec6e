/*
 * Tests totem skins through the running client. The B key opens a panel whose tabs list preset and
 * custom skins, whose cards select or create skins, and whose sliders set animation speeds.
 * Effects are checked in three places: the shared TotemSkinStore singleton, the JSON config it
 * persists, and what the item renderer draws for a totem stack. The config is reset to "{}" and
 * reloaded before every test and restored after, and skin cache files added during the run are
 * deleted once all tests are done. Two tests answer the native file dialog with xdotool on the X
 * display, from a second thread, because the click that opens the dialog blocks.
 */
package com.qualaza.playerdollmod.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.gui.TotemGuiUtil;
import com.qualaza.playerdollmod.client.gui.TotemPanelScreen;
import com.qualaza.playerdollmod.client.gui.TotemSkinCreateScreen;
import com.qualaza.playerdollmod.client.gui.TotemSkinManageScreen;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_811;
import org.joml.Quaternionf;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;
import standin.ExampleHost;

/** Totem skins, driven through the B key, the panel's cards, tabs and sliders, and the item renderer. */
class TotemSkinsTest {
    /**
     * Holds the persisted selection, custom skins and action speeds. Tests read it with saved()
     * right after each change.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("playerdollmod-totem.json");
    /**
     * Snapshotted in boot, so only files created during this class are deleted at the end.
     */
    private static final Path SKIN_CACHE = FabricLoader.getInstance().getGameDir().resolve("playerdollmod-cache/skins");
    /**
     * The three display modes in which each totem assertion is repeated.
     */
    private static final class_811[] MODES = {class_811.field_4322, class_811.field_4317, class_811.field_4318};
    private static ExampleHost host;
    private static String configBefore;
    private static Set<Path> cacheBefore;
    /**
     * One store instance serves the whole run. clean and restore reload it from the config file,
     * so tests do not see each other's skins.
     */
    private final TotemSkinStore store = TotemSkinStore.getInstance();
    /**
     * A folder for each test's PNGs, removed by JUnit afterwards.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void boot() throws IOException {
        // Booted once for the class; the game and its screens persist across tests.
        host = ExampleHost.boot();
        configBefore = Files.isRegularFile(CONFIG) ? Files.readString(CONFIG) : null;
        cacheBefore = cacheFiles();
    }

    /** Skins of PNGs picked by the tests were cached by the doll renderer (some after their test ended). */
    @AfterAll
    static void deleteCachedSkins() throws IOException {
        // Deletes only files that were not in the snapshot taken in boot.
        for (Path file : cacheFiles()) if (!cacheBefore.contains(file)) Files.delete(file);
    }

    @BeforeEach
    void clean() throws IOException {
        // An empty object loads as no selection, no custom skins and default speeds.
        Files.writeString(CONFIG, "{}");
        store.load();
    }

    @AfterEach
    void restore() throws IOException {
        // Closes any open screen, so the next test starts with none.
        host.client.method_1507(null);
        // The file is written and reloaded even when none existed before, so the store's in-memory
        // state is reset before the file is deleted.
        Files.writeString(CONFIG, configBefore == null ? "{}" : configBefore);
        store.load();
        if (configBefore == null) Files.delete(CONFIG);
    }

    @Test
    void panelListsSkinsAndTheChosenCardDrawsTheTotem() throws IOException {
        // A 64×64 custom skin gives the second tab one entry to list.
        store.addSkin(store.createCustomSkin(png(tmp.resolve("mine.png"), 64, 64, 0xFF3366CC), "Mine"));
        TotemPanelScreen panel = openPanel();
        // Tab 0 draws the four preset textures numbered 1 to 4, plus a card drawn with the plain
        // item layer for the vanilla totem.
        class_332 template = host.client.render(0, 0);
        for (int i = 1; i <= 4; i++) {
            String preset = "totem_preset_" + i + ".png";
            assertTrue(template.method_51450().draws.stream().anyMatch(d -> texture(d).endsWith(preset)), preset);
        }
        assertTrue(template.method_51450().draws.stream().anyMatch(d -> d.layer().name().equals("item")), "the vanilla card");

        // Tab 1 lists the custom skin by name and none of the preset images.
        click(panel, tab(panel, 1));
        class_332 custom = host.client.render(0, 0);
        assertTrue(texts(custom).contains("Mine"));
        assertTrue(custom.method_51450().draws.stream().noneMatch(d -> texture(d).contains("totem_preset")));

        click(panel, tab(panel, 0));
        // Card 1 on tab 0 is the first preset. Once it is selected, every draw of the held totem
        // in all three modes uses its texture and includes the head part.
        click(panel, card(panel, 1));
        assertEquals("playerdollmod:preset_steve_doll_1", saved().get("selected").getAsString());
        for (class_811 mode : MODES) {
            List<class_4597.Draw> draws = drawTotem(mode);
            assertTrue(draws.stream().anyMatch(d -> d.what().startsWith("head ")), mode.name());
            assertTrue(draws.stream().allMatch(d -> texture(d).endsWith("totem_preset_1.png")), mode.name());
        }

        // Card 0 goes back to vanilla, and the totem is then drawn as a single ordinary item.
        click(panel, card(panel, 0));
        assertEquals(TotemSkin.vanilla().id(), saved().get("selected").getAsString());
        for (class_811 mode : MODES) {
            assertEquals(List.of("item " + class_1802.field_8288), drawTotem(mode).stream().map(class_4597.Draw::what).toList());
        }
    }

    @Test
    void nodAndWavePresetsMoveTheirPartsFromTheKeyframesAndBlinkSwapsTheTexture() throws Exception {
        TotemActionData.ActionSet actions;
        // Reads the bundled actions file from the classpath, so the expected peaks come from the
        // same keyframes the presets play.
        try (InputStreamReader reader = new InputStreamReader(
                ClassLoader.getSystemResourceAsStream("assets/playerdollmod/totem/actions.json"), StandardCharsets.UTF_8)) {
            actions = TotemActionData.parse(reader);
        }
        // Nod must move only the head, and wave must move both arms.
        assertAnimates("playerdollmod:preset_alex_nod", List.of("head"), peak(actions, "head_shake", "head"));
        assertAnimates("playerdollmod:preset_alex_wave", List.of("right_arm", "left_arm"), peak(actions, "arm_swing", "right_arm"));

        store.select("playerdollmod:preset_alex_blink");
        // The maximum blink speed makes a blink frame appear well within the 8-second poll.
        TotemActionPlayer.setSpeed(TotemActionPlayer.BLINK_SPEED_KEY, TotemActionPlayer.MAX_SPEED);
        String base = store.resolve(store.selected()).texture().toString();
        String blink = null;
        // Polls every 3 ms until the drawn texture differs from the base texture.
        for (long end = System.currentTimeMillis() + 8000; blink == null && System.currentTimeMillis() < end; Thread.sleep(3)) {
            String drawn = texture(drawTotem(class_811.field_4322).get(0));
            if (!drawn.equals(base)) blink = drawn;
        }
        // A blink frame's path is the base texture's path with _blink1, _blink2 or _blink3 before
        // .png.
        assertTrue(blink != null && blink.matches(base.replace(".png", "") + "_blink[123]\\.png"), blink);
        // The pixel at (9, 12) changes in the blink frame, while the pixel at (9, 9) stays the
        // same as in the base.
        int eye = pixel(base, 9, 12);
        assertNotEquals(eye, pixel(blink, 9, 12), "the eye is covered by the lid");
        assertEquals(pixel(base, 9, 9), pixel(blink, 9, 9), "the rest of the face stays");
    }

    private void assertAnimates(String skinId, List<String> moving, float peak) throws InterruptedException {
        store.select(skinId);
        float largest = 0.0F;
        // 45 frames of 50 ms each, with a tick per frame, cover a little over two seconds of
        // animation.
        for (int frame = 0; frame < 45; frame++) {
            List<class_4597.Draw> draws = drawTotem(class_811.field_4322);
            for (String part : List.of("head", "right_arm", "left_arm")) {
                float angle = angleToBody(draws, part);
                // Parts that should move keep their largest angle. All other parts must stay
                // within 0.1 degree of the body.
                if (moving.contains(part)) largest = Math.max(largest, angle);
                else assertEquals(0.0F, angle, 0.1F, part + " of " + skinId);
            }
            host.tick();
            Thread.sleep(50);
        }
        // The test passes when the largest angle lies between 0.85 × peak and peak + 0.1; for
        // example, a 30° peak needs more than 25.5° and less than 30.1°.
        assertTrue(largest > peak * 0.85F && largest < peak + 0.1F, skinId + " reached " + largest + " of " + peak);
    }

    @Test
    void createScreenMakesASkinFromAPngPickedInTheNativeDialog() throws Exception {
        // A solid image in 0xFF22AA44; the final check reads this colour back from the loaded
        // texture.
        Path picked = png(tmp.resolve("picked.png"), 64, 64, 0xFF22AA44);
        TotemPanelScreen panel = openPanel();
        click(panel, tab(panel, 1));
        // On the custom tab, card 0 opens the create screen instead of selecting a skin.
        click(panel, card(panel, 0));
        TotemSkinCreateScreen create = assertInstanceOf(TotemSkinCreateScreen.class, host.client.field_1755);
        // The create screen is a centred 268×246 box. x and y are its top-left corner, and every
        // click below is offset from them.
        int x = (create.field_22789 - 268) / 2, y = (create.field_22790 - 246) / 2;
        type("Picked");
        // Texts on row y + 137 are the action boxes, sorted left to right. After the second and
        // then the first is clicked, the saved skin has head_shake enabled and blink on.
        List<int[]> actionBoxes = textsAt(host.client.render(0, 0), y + 137);
        click(create, actionBoxes.get(1));
        click(create, actionBoxes.get(0));

        // Like a window manager, the display names the game's window as the active one (the dialog attaches to it)
        run("xprop", "-root", "-f", "_NET_ACTIVE_WINDOW", "32c", "-set", "_NET_ACTIVE_WINDOW",
                String.valueOf(GLFWNativeX11.glfwGetX11Window(host.client.method_22683().method_4490())));
        // The dialog window is found by this translated title.
        String title = class_2561.method_43471("playerdollmod.totem.create.pick_title").getString();
        // The click that opens the dialog returns only once the dialog closes, so the answer runs
        // on a thread started before that click.
        Thread answer = new Thread(() -> answerFileDialog(title, picked));
        answer.start();
        click(create, new int[] {x + 20, y + 100});
        answer.join();
        // The confirm button near the box's lower right saves the skin, selects it and returns to
        // the panel.
        click(create, new int[] {x + 200, y + 222});

        assertInstanceOf(TotemPanelScreen.class, host.client.field_1755);
        TotemSkin skin = store.selected();
        assertEquals(List.of("Picked", picked.toString(), List.of("head_shake"), true),
                List.of(skin.name(), skin.sourcePath(), skin.actions().enabled(), skin.actions().blink()));
        JsonObject saved = saved();
        assertEquals(skin.id(), saved.get("selected").getAsString());
        assertEquals(picked.toString(), saved.getAsJsonArray("custom").get(0).getAsJsonObject().get("file").getAsString());
        // Ticks until the held totem is drawn with a texture under the remote_skins path.
        String texture = awaitTotemTexture(t -> t.startsWith("playerdollmod:remote_skins/"));
        // The colour reads back as 0xFF44AA22: alpha stays the same while red and blue swap
        // places, because the stored pixel is in ABGR order.
        assertEquals(0xFF44AA22, pixel(texture, 8, 8), "the picked PNG's colour (ABGR)");
    }

    @Test
    void createScreenNeedsASourceRejectsBadIdsAndTakesAnOfflinePlayerId() throws Exception {
        TotemPanelScreen panel = openPanel();
        click(panel, tab(panel, 1));
        click(panel, card(panel, 0));
        TotemSkinCreateScreen create = (TotemSkinCreateScreen) host.client.field_1755;
        int x = (create.field_22789 - 268) / 2, y = (create.field_22790 - 246) / 2;
        int[] confirm = {x + 200, y + 222};
        // Confirming with neither a file nor a player id shows the need-source message, fitted to
        // 148 px the way the screen draws it.
        click(create, confirm);
        assertTrue(texts(host.client.render(0, 0)).contains(message("playerdollmod.totem.create.need_source", 148)));

        // Clicks the player id field. The id "bad id!" contains a space and a "!", and the screen
        // reports it as invalid.
        click(create, new int[] {x + 20, y + 76});
        type("bad id!");
        // A 650 ms wait and then a tick pass before the message is looked for.
        Thread.sleep(650);
        host.tick();
        assertTrue(texts(host.client.render(0, 0)).contains(message("playerdollmod.totem.create.invalid_id", 148)));
        click(create, confirm);
        // Confirming now keeps the screen open and adds no skin.
        assertEquals(List.of(create, List.of()), List.of(host.client.field_1755, store.userSkins()));

        click(create, new int[] {x + 20, y + 76});
        // Seven backspaces remove the seven characters of "bad id!".
        for (int i = 0; i < 7; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("TotemOffline5");
        Thread.sleep(650);
        host.tick();
        click(create, confirm);
        TotemSkin skin = store.selected();
        // An offline name becomes a player skin named after it, and it is saved under "player".
        assertEquals(List.of(TotemSkin.Kind.PLAYER, "TotemOffline5", "TotemOffline5"), List.of(skin.kind(), skin.name(), skin.playerName()));
        assertEquals("TotemOffline5", saved().getAsJsonArray("custom").get(0).getAsJsonObject().get("player").getAsString());
        // The expected texture is the default skin the game picks for the offline UUID that the
        // doll entity derives from the name.
        GameProfile offline = new GameProfile(PlayerDollBlockEntity.resolvePreviewOfflineUuid("TotemOffline5"), "TotemOffline5");
        String expected = class_1068.method_52854(offline).comp_1626().toString();
        awaitTotemTexture(expected::equals);
    }

    @Test
    void manageScreenRenamesRefusingAnEmptyNameAndDeletesFallingBackToVanilla() throws IOException {
        // A 64×32 image, which has a two-to-one shape, is accepted as a source.
        store.addSkin(store.createCustomSkin(png(tmp.resolve("old.png"), 64, 32, 0xFF808080), "Old"));
        TotemPanelScreen panel = openPanel();
        click(panel, tab(panel, 1));
        click(panel, manage(panel, 0));
        TotemSkinManageScreen manage = assertInstanceOf(TotemSkinManageScreen.class, host.client.field_1755);
        // Three backspaces clear "Old". Enter with an empty name stays on the manage screen, shows
        // the need-name message and keeps the old name.
        for (int i = 0; i < 3; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals(manage, host.client.field_1755);
        assertTrue(texts(host.client.render(0, 0)).contains(message("playerdollmod.totem.manage.need_name", 216)));
        assertEquals("Old", store.userSkins().get(0).name());

        // Surrounding spaces are trimmed, so " New " is saved as "New", and Enter returns to the
        // same panel.
        type(" New ");
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals(panel, host.client.field_1755);
        assertEquals("New", store.userSkins().get(0).name());
        assertEquals("New", saved().getAsJsonArray("custom").get(0).getAsJsonObject().get("name").getAsString());

        click(panel, manage(panel, 0));
        manage = (TotemSkinManageScreen) host.client.field_1755;
        // This point, right of centre near the bottom of the 216 px tall box, hits the delete
        // button. Deleting the selected skin falls back to vanilla, both in memory and in the
        // file.
        click(manage, new int[] {manage.field_22789 / 2 + 60, (manage.field_22790 - 216) / 2 + 175});
        assertEquals(List.of(), store.userSkins());
        assertEquals(TotemSkin.vanilla(), store.selected());
        assertEquals(TotemSkin.vanilla().id(), saved().get("selected").getAsString());
        assertEquals(0, saved().getAsJsonArray("custom").size());
    }

    @Test
    void settingsSlidersChangeActionSpeedsSavedWhenReleased() throws IOException {
        TotemPanelScreen panel = openPanel();
        click(panel, tab(panel, 2));
        // Top-left of the first slider track in the centred 400×236 panel. The slider 72 px
        // further down sets arm_swing.
        int left = (panel.field_22789 - 400) / 2 + 72, top = (panel.field_22790 - 236) / 2 + 34 + 18;
        panel.method_25402(left, top, 0);
        // Dragging 158 px sets head_shake to 1.625 at once, which is midway between the 0.25 floor
        // and the 3.0 cap checked elsewhere. Nothing is saved until release.
        panel.method_25403(left + 158, top, 0, 158, 0);
        assertEquals(1.625F, TotemActionPlayer.speed("head_shake"), 1.0E-4F);
        assertFalse(saved().has("actionSpeeds"));
        panel.method_25406(left + 158, top, 0);
        assertEquals(1.625F, saved().getAsJsonObject("actionSpeeds").get("head_shake").getAsFloat(), 1.0E-4F);

        panel.method_25402(left, top + 72, 0);
        // A release 500 px to the right, past the track's end, saves arm_swing at the 3.0 cap.
        // Blink was not touched and stays at 1.0.
        panel.method_25406(left + 500, top + 72, 0);
        assertEquals(3.0F, saved().getAsJsonObject("actionSpeeds").get("arm_swing").getAsFloat());
        assertEquals(1.0F, TotemActionPlayer.speed("blink"));
        // A point 14 px below the first slider lies between two tracks and must hit nothing.
        click(panel, new int[] {left, top + 14});
        assertEquals(panel, host.client.field_1755, "a click between two sliders opens no create screen");
    }

    @Test
    void onRestartTheStoreLoadsSelectionCustomSkinsAndSpeedsBack() throws IOException {
        Path file = png(tmp.resolve("kept.png"), 32, 32, 0xFF000000);
        // One custom skin with non-default actions and one player skin, so the reload covers both
        // kinds.
        store.addSkin(store.createCustomSkin(file, "Kept").withActions(new TotemSkin.Actions(List.of("arm_swing"), true)));
        store.addSkin(store.createPlayerSkin("Someone", ""));
        store.select(store.userSkins().get(0).id());
        // A non-default speed, which persist saves together with the skins.
        TotemActionPlayer.setSpeed("blink", 2.5F);
        store.persist();
        // A copy of the skin list to compare against after reloading.
        List<TotemSkin> skins = store.userSkins().stream().toList();

        // Resets the in-memory speeds to defaults, so the 2.5 can only come back from the file.
        TotemActionPlayer.readSpeeds(new JsonObject());
        store.load();
        assertEquals(skins, store.userSkins());
        assertEquals("Kept", store.selected().name());
        assertEquals(2.5F, TotemActionPlayer.speed("blink"));

        // A selection whose skin is gone falls back to vanilla
        Files.writeString(CONFIG, "{\"selected\": \"playerdollmod:custom_gone\", \"actionSpeeds\": {\"blink\": 9}}");
        store.load();
        assertEquals(List.of(TotemSkin.vanilla(), List.of(), 3.0F), List.of(store.selected(), store.userSkins(), TotemActionPlayer.speed("blink")));
    }

    @Test
    void actionDataParsesAnimationsAndPresetsAndInterpolates() {
        // Edge cases: keys out of time order, a key with two values, an empty scale track, a
        // preset without an id, and a preset that names no animation.
        TotemActionData.ActionSet set = TotemActionData.parse(new StringReader("""
                {"animations": {
                  "a": {"loop": false, "length": 0.5, "bones": {"head": {"rotation": [
                    {"time": 10, "value": [10, -10, 4], "interpolation": "smooth"},
                    {"time": 0, "value": [0, 0, 0]},
                    {"time": 4, "value": [1, 2]},
                    {"time": 20, "value": [20, 0, 0], "interpolation": "step"}]},
                    "tail": {"scale": []}}},
                  "b": {"length": 30}},
                 "presets": [{"id": "p", "animation": "a", "enabled": false}, {"name": "no id"}, {"id": "b"}]}"""));
        TotemActionData.Animation a = set.animation("a");
        // A length of 0.5 reads back as 1.0, and the empty tail track is dropped, leaving only
        // head.
        assertEquals(List.of(false, 1.0F, Set.of("head")), List.of(a.loop(), a.length(), a.bones().keySet()));
        // Loop defaults to true when absent.
        assertEquals(List.of(true, 30.0F), List.of(set.animation("b").loop(), set.animation("b").length()));
        // The entry without an id is dropped. For "b", which has no animation field, the expected
        // record repeats the id there and is enabled by default.
        assertEquals(List.of(new TotemActionData.Preset("p", "p", "a", false), new TotemActionData.Preset("b", "b", "b", true)), set.presets());

        TotemActionData.Track head = a.bones().get("head");
        // Three of the four keys remain, since the two-value key at time 4 does not affect any
        // sample. The samples between 0 and 10 and between 10 and 20 follow time order.
        assertEquals(3, head.keys().size());
        // Before the first key, the first key's value holds.
        assertSample(head, -5.0F, 0.0F, 0.0F, 0.0F);
        // The key at 10 is marked smooth, so the span from 0 eases in. With t = 2.5 / 10 = 0.25,
        // 3t² - 2t³ = 0.15625, and times (10, -10, 4) that gives (1.5625, -1.5625, 0.625).
        assertSample(head, 2.5F, 0.15625F * 10.0F, -0.15625F * 10.0F, 0.625F);
        // The key at 20 is a step, so the span from 10 to 20 holds the value at 10 until 20 is
        // reached. After the last key, its value holds.
        assertSample(head, 15.0F, 10.0F, -10.0F, 4.0F);
        assertSample(head, 19.99F, 10.0F, -10.0F, 4.0F);
        assertSample(head, 25.0F, 20.0F, 0.0F, 0.0F);
        TotemActionData.Track linear = TotemActionData.parse(new StringReader("""
                {"animations": {"l": {"bones": {"body": {"rotation": [
                  {"time": 0, "value": [0, 0, 0]}, {"time": 4, "value": [8, -4, 2]}]}}}}}""")).animation("l").bones().get("body");
        // Keys without an interpolation blend linearly. At time 1 of the span from 0 to 4, a
        // quarter of (8, -4, 2) is (2, -1, 0.5).
        assertSample(linear, 1.0F, 2.0F, -1.0F, 0.5F);
        // A track with no keys samples as zeros.
        assertSample(new TotemActionData.Track(List.of()), 3.0F, 0.0F, 0.0F, 0.0F);

        // Without presets every animation is an enabled preset
        assertEquals(List.of(new TotemActionData.Preset("l", "l", "l", true)), TotemActionData.parse(new StringReader("""
                {"animations": {"l": {}}}""")).presets());
    }

    @Test
    void actionSpeedsAreClampedAndChosenPngsMustBeSquareOrTwoToOne() throws IOException {
        // A speed of zero is raised to the 0.25 floor.
        TotemActionPlayer.setSpeed("arm_swing", 0.0F);
        assertEquals(0.25F, TotemActionPlayer.speed("arm_swing"));

        // Square and two-to-one images pass. A 3:1 image, a non-image, a missing file and a
        // directory all throw IOException, and createCustomSkin applies the same check.
        TotemSkinStore.validateSkinFile(png(tmp.resolve("square.png"), 128, 128, 0xFFFFFFFF));
        TotemSkinStore.validateSkinFile(png(tmp.resolve("legacy.png"), 64, 32, 0xFFFFFFFF));
        Path wide = png(tmp.resolve("wide.png"), 96, 32, 0xFFFFFFFF);
        Path text = Files.writeString(tmp.resolve("text.png"), "not a picture");
        for (Path bad : List.of(wide, text, tmp.resolve("missing.png"), tmp)) {
            assertThrows(IOException.class, () -> TotemSkinStore.validateSkinFile(bad), bad.toString());
        }
        assertThrows(IOException.class, () -> store.createCustomSkin(wide, "Wide"));
    }

    private static void assertSample(TotemActionData.Track track, float time, float x, float y, float z) {
        // sample writes into the caller's three-element array.
        float[] out = new float[3];
        track.sample(time, out);
        assertEquals(List.of(x, y, z), List.of(out[0], out[1], out[2]), "at " + time);
    }

    private static float peak(TotemActionData.ActionSet actions, String animation, String bone) {
        // The largest absolute component over all keyframes of the bone, compared later with drawn
        // angles in degrees.
        return (float) actions.animation(animation).bones().get(bone).keys().stream()
                .mapToDouble(key -> Math.max(Math.abs(key.x()), Math.max(Math.abs(key.y()), Math.abs(key.z())))).max().orElse(0.0);
    }

    /** The rotation in degrees of a drawn part relative to the doll's body (whose pose has none). */
    private static float angleToBody(List<class_4597.Draw> draws, String part) {
        // The relative rotation is body⁻¹ × part, where the conjugate serves as the inverse.
        // angle() returns radians from 0 to 2π, which are then turned into degrees.
        Quaternionf body = rotation(draws, "body ");
        Quaternionf rotation = rotation(draws, part + " ");
        float angle = (float) Math.toDegrees(body.conjugate().mul(rotation).angle());
        // Folds angles above 180 degrees, so a small turn either way reads as small; for example,
        // 350 becomes 10.
        return Math.min(angle, 360.0F - angle);
    }

    private static Quaternionf rotation(List<class_4597.Draw> draws, String prefix) {
        return draws.stream().filter(d -> d.what().startsWith(prefix)).findFirst().orElseThrow()
                .pose().getUnnormalizedRotation(new Quaternionf());
    }

    private static TotemPanelScreen openPanel() {
        // B goes through the window's key callback, and a tick lets the game act on it.
        key(GLFW.GLFW_KEY_B);
        host.tick();
        return assertInstanceOf(TotemPanelScreen.class, host.client.field_1755);
    }

    private static void key(int key) {
        long window = host.client.method_22683().method_4490();
        // A press followed by a release, as the key callback receives them.
        host.client.field_1774.method_1466(window, key, 0, GLFW.GLFW_PRESS, 0);
        host.client.field_1774.method_1466(window, key, 0, GLFW.GLFW_RELEASE, 0);
    }

    private static void type(String text) {
        text.codePoints().forEach(c -> host.client.field_1774.method_1457(host.client.method_22683().method_4490(), c, 0));
    }

    private static void click(class_437 screen, int[] at) {
        screen.method_25402(at[0], at[1], 0);
        screen.method_25406(at[0], at[1], 0);
    }

    private static int[] tab(class_437 panel, int index) {
        // Tabs form a column 36 px in from the panel's left edge, spaced 24 px apart.
        return new int[] {(panel.field_22789 - 400) / 2 + 36, (panel.field_22790 - 236) / 2 + 43 + index * 24};
    }

    private static int[] card(class_437 panel, int index) {
        // Cards sit in three columns 108 px apart and rows 100 px apart. Index 4 is column 1, row
        // 1, at (+230, +174) from the panel corner.
        return new int[] {(panel.field_22789 - 400) / 2 + 122 + index % 3 * 108, (panel.field_22790 - 236) / 2 + 74 + index / 3 * 100};
    }

    private static int[] manage(class_437 panel, int index) {
        int[] card = card(panel, index);
        // The card's manage button is offset (29, 42) from the card's click point.
        return new int[] {card[0] + 29, card[1] + 42};
    }

    private static List<String> texts(class_332 context) {
        // Each text draw line is "text x y content"; splitting into at most 4 parts keeps spaces
        // inside the content.
        return context.drawn.stream().filter(line -> line.startsWith("text ")).map(line -> line.split(" ", 4)[3]).toList();
    }

    /** Where the texts drawn on one line start, left to right (a point just inside each). */
    private static List<int[]> textsAt(class_332 context, int y) {
        List<int[]> points = new ArrayList<>();
        for (String line : context.drawn) {
            String[] parts = line.split(" ", 4);
            // Adds 1 to both x and y, so clicks land inside the text.
            if (parts[0].equals("text") && Integer.parseInt(parts[2]) == y) points.add(new int[] {Integer.parseInt(parts[1]) + 1, y + 1});
        }
        points.sort(Comparator.comparingInt(point -> point[0]));
        return points;
    }

    private static String message(String key, int width) {
        // Fits the message to the given width the way the screen does, so a long message compares
        // against its shortened form.
        return TotemGuiUtil.fitText(host.client.field_1772, class_2561.method_43471(key), width).getString();
    }

    private static List<class_4597.Draw> drawTotem(class_811 mode) {
        // A fresh collecting buffer on each call, so the list holds only this totem's draws.
        class_4597.class_4598 consumers = new class_4597.class_4598();
        host.client.method_1480().method_23178(new class_1799(class_1802.field_8288), mode, 15728880, class_4608.field_21444,
                new class_4587(), consumers, host.clientWorld, 0);
        return consumers.draws;
    }

    private static String texture(class_4597.Draw draw) {
        return String.valueOf(draw.layer().texture());
    }

    /** Ticks the game until the totem in hand is drawn with a texture the test waits for. */
    private static String awaitTotemTexture(Predicate<String> wanted) throws InterruptedException {
        String texture = "";
        // Up to 200 tries 25 ms apart, about 5 s plus ticks. A frame with no draws counts as an
        // empty texture.
        for (int i = 0; i < 200 && !wanted.test(texture); i++) {
            host.tick();
            Thread.sleep(25);
            List<class_4597.Draw> draws = drawTotem(class_811.field_4322);
            texture = draws.isEmpty() ? "" : texture(draws.get(0));
        }
        assertTrue(wanted.test(texture), texture);
        return texture;
    }

    private static int pixel(String texture, int x, int y) {
        // Looks up the loaded texture by id and reads the pixel from its image.
        class_1043 loaded = (class_1043) host.client.method_1531().method_4619(net.minecraft.class_2960.method_60654(texture));
        return loaded.method_4525().method_4315(x, y);
    }

    private static JsonObject saved() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    private static Path png(Path file, int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Fills every pixel, so any point sampled has the colour.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static Set<Path> cacheFiles() throws IOException {
        // Returns an empty set when the cache folder does not exist yet.
        if (!Files.isDirectory(SKIN_CACHE)) return Set.of();
        try (Stream<Path> files = Files.list(SKIN_CACHE)) {
            return new HashSet<>(files.toList());
        }
    }

    /** Answers the native file dialog (zenity under Xvfb) like a user: types the file's path and presses Enter. */
    private static void answerFileDialog(String title, Path file) {
        try {
            // xdotool searches window names as a regular expression. Every character other than a
            // letter, digit or space becomes ".", so punctuation in the translated title matches
            // any character. The --sync search waits for the window, within run's 20 s limit.
            String window = run("xdotool", "search", "--sync", "--name", title.replaceAll("[^A-Za-z0-9 ]", ".")).lines().findFirst().orElseThrow();
            // Up to three tries, while a window with the title still exists.
            for (int attempt = 0; attempt < 3 && !run("xdotool", "search", "--name", title.replaceAll("[^A-Za-z0-9 ]", ".")).isEmpty(); attempt++) {
                run("xdotool", "windowfocus", "--sync", window);
                // Ctrl+L opens the location field and Ctrl+A selects its content, so the typed
                // path replaces it. The sleeps give the dialog time between steps.
                run("xdotool", "key", "ctrl+l");
                Thread.sleep(500);
                run("xdotool", "key", "ctrl+a");
                run("xdotool", "type", "--delay", "60", file.toString());
                Thread.sleep(800);
                run("xdotool", "key", "Return");
                Thread.sleep(1000);
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            // A dialog still open is closed, so that the pick returns (with nothing) and the test fails instead of hanging
            ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("zenity")).forEach(ProcessHandle::destroy);
        }
    }

    private static String run(String... command) throws IOException, InterruptedException {
        // Stderr is merged into stdout, and the trimmed output is returned, such as a window id
        // from a search.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A process still running after 20 s is destroyed and reported as an IOException, which
        // answerFileDialog catches.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IOException("no answer from " + List.of(command));
        }
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }
}
