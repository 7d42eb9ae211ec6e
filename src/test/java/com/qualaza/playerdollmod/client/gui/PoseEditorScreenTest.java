/*
 * Drives the doll pose editor end to end through the game client. Each test places a doll, opens
 * the editor from the doll's setup screen, and acts on it with keys, clicks, drags and scrolls,
 * locating each target from what the screen drew. Results are checked on two copies of the pose:
 * the client world's doll for what is shown, and the server world's doll for what was sent. All
 * tests share the preset file in the config folder, so it is snapshotted before each test and
 * written back after. The delete-confirmation file is removed after each test, so the next one
 * starts with the dialog asking.
 */
package com.qualaza.playerdollmod.client.gui;

import static com.qualaza.playerdollmod.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.util.PlayerDollPose;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PoseEditorScreenTest {
    /**
     * The editor reads and writes this presets file. Tests also seed it with their own JSON and
     * parse it back to check saves and deletes.
     */
    private static final Path PRESETS = FabricLoader.getInstance().getConfigDir().resolve("playerdollmod_pose_preset.json");
    /**
     * Holds the delete dialog's "don't ask again" answer. Its content is "true" once the checkbox
     * is ticked and the delete confirmed.
     */
    private static final Path DELETE_CONFIRM = FabricLoader.getInstance().getConfigDir().resolve("playerdollmod_delete_confirm.json");
    /**
     * One arrow-key nudge of a selected axis is 3 degrees in radians, as the assertions expect: Y
     * then Right gives headYaw +NUDGE, and Z then Down twice gives headRoll -2 × NUDGE.
     */
    private static final float NUDGE = (float) Math.toRadians(3.0);
    private String savedPresets;

    @BeforeEach
    void keepPresets() throws Exception {
        // Null records that no file existed, so restorePresets deletes any file a test created
        // instead of writing old content back.
        savedPresets = Files.exists(PRESETS) ? Files.readString(PRESETS) : null;
    }

    @AfterEach
    void restorePresets() throws Exception {
        // Closes the open screen and moves the player back before the files are restored.
        leave();
        if (savedPresets != null) Files.writeString(PRESETS, savedPresets); else Files.deleteIfExists(PRESETS);
        Files.deleteIfExists(DELETE_CONFIRM);
    }

    /**
     * Returns the setup screen, not the editor, so tests can check that Done, Esc and Cancel go
     * back to that same instance. The editor is resized after it opens, so positions read from
     * later renders match the scale the clicks use.
     */
    private static class_437 openEditor(class_2338 pos) {
        place(PlayerDollMod.DOLL_ITEM, pos);
        class_437 setup = rightClick(pos);
        clickButton("playerdollmod.screen.id_setup.pose_button");
        assertInstanceOf(PlayerDollPoseScreen.class, screen());
        guiScaleOne();
        return setup;
    }

    /** GUI scale 1, as the game resizes the open screen to: the doll fits in the editor's preview, clear of the sliders,
     * and the preset list has room for names beside their delete buttons. */
    private static void guiScaleOne() {
        screen().method_25410(HOST.client, 854, 480);
    }

    /** Where the editor drew a point of a model part, in the part's own pixels (the screen draws after the world). */
    private static float[] drawnAt(String part, float x, float y) {
        // Renders with the mouse at (0, 0) and keeps the buffered draws, each labelled with the
        // model part it belongs to.
        List<class_4597.Draw> draws = render(0, 0).method_51450().draws;
        // Takes the last matching draw, because the editor's preview is drawn after the world's
        // copy of the doll. orElseThrow fails the test if the part was never drawn.
        class_4597.Draw draw = draws.stream().filter(d -> d.what().startsWith(part + " ")).reduce((first, last) -> last).orElseThrow();
        // Part points are given in sixteenths, so (0, -4) on the head becomes (0, -0.25) before
        // the draw's pose matrix maps it to screen coordinates.
        Vector3f at = draw.pose().transformPosition(x / 16.0F, y / 16.0F, 0.0F, new Vector3f());
        return new float[] {at.x, at.y};
    }

    private static PlayerDollPose shown(class_2338 pos) {
        // Reads the client world's copy, which shows what the editor applied locally; serverDoll
        // reads what was sent.
        return ScreenDriver.<PlayerDollBlockEntity>clientDoll(pos).getPose();
    }

    @Test
    void draggingPartsAxisKeysArrowsAndSlidersPoseTheDollAndDoneSendsIt() throws Exception {
        class_2338 pos = new class_2338(410, 64, 0);
        class_437 setup = openEditor(pos);
        PlayerDollBlockEntity doll = serverDoll(pos);

        // A point four pixels up the head lies on the head part. Pressing there selects it, and
        // the 8 px drag to the right moves it along X.
        float[] head = drawnAt("head", 0, -4);
        drag(head[0], head[1], 8, 0, 0);
        assertTrue(doll.getPose().headOffsetX > 0.5F, "the selected head moved with no axis: " + doll.getPose().headOffsetX);

        // X picks the rotation axis, after which the editor draws a handle labelled "x". The press
        // lands 4 px left of and below where that label was drawn.
        key(GLFW.GLFW_KEY_X);
        int[] handle = find(drawn(), "x");
        drag(handle[0] - 4, handle[1] + 4, 12, 0, 0);
        float pitch = doll.getPose().headPitch;
        assertNotEquals(0.0F, pitch, "dragging the X handle turned the head about X");
        assertEquals(0.0F, doll.getPose().headYaw);

        // The third slider thumb in drawing order is the model rotation slider; a 120 px drag
        // turns the whole doll.
        int[] rotation = thumbs(drawn()).get(2);
        drag(rotation[0], rotation[1], 120, 0, 0);
        float yaw = doll.getPose().modelYaw;
        assertTrue(yaw > 0.5F, "the rotation slider turned the doll: " + yaw);
        assertEquals(yaw, shown(pos).modelYaw);

        // Axis keys choose which angle the arrows change: Right raises yaw by one step and Down
        // lowers roll. Two Downs therefore give -2 × NUDGE, while the pitch set by the X handle
        // stays.
        key(GLFW.GLFW_KEY_Y);
        key(GLFW.GLFW_KEY_RIGHT);
        key(GLFW.GLFW_KEY_Z);
        key(GLFW.GLFW_KEY_DOWN);
        key(GLFW.GLFW_KEY_DOWN);
        assertEquals(NUDGE, shown(pos).headYaw, 1e-5);
        assertEquals(-2 * NUDGE, shown(pos).headRoll, 1e-5);
        assertEquals(pitch, shown(pos).headPitch, 1e-5);

        // Done returns to the setup screen, and the server then holds the keyed angles.
        clickText(drawn(), "[Done]");
        assertSame(setup, screen());
        assertEquals(-2 * NUDGE, doll.getPose().headRoll, 1e-5);
        assertEquals(NUDGE, doll.getPose().headYaw, 1e-5);
    }

    @Test
    void standSitRestoreUndoRedoAndCancelRestoreTheOriginalPoseAndSavingWritesAPreset() throws Exception {
        class_2338 pos = new class_2338(412, 64, 0);
        class_437 setup = openEditor(pos);
        PlayerDollBlockEntity doll = serverDoll(pos);
        PlayerDollPose sitting = PlayerDollPose.createSitting();

        // Sit applies at once on both client and server, before Done is pressed.
        clickButton("playerdollmod.screen.pose.preset.sit");
        assertEquals(sitting.leftLegPitch, shown(pos).leftLegPitch);
        assertEquals(sitting.leftLegPitch, doll.getPose().leftLegPitch, "the live pose reached the server");
        // Ctrl+Z undoes the preset and Ctrl+Shift+Z redoes it. After a second undo, Ctrl+Y also
        // redoes, which is checked through offsetY.
        ctrlKey(GLFW.GLFW_KEY_Z, false);
        assertEquals(0.0F, shown(pos).leftLegPitch);
        ctrlKey(GLFW.GLFW_KEY_Z, true);
        assertEquals(sitting.leftLegPitch, shown(pos).leftLegPitch);
        ctrlKey(GLFW.GLFW_KEY_Z, false);
        ctrlKey(GLFW.GLFW_KEY_Y, false);
        assertEquals(sitting.offsetY, shown(pos).offsetY);
        // Restore returns to the pose the editor opened with, where the leg pitch is 0.
        clickButton("playerdollmod.screen.pose.preset.restore");
        assertEquals(0.0F, shown(pos).leftLegPitch);
        clickButton("playerdollmod.screen.pose.preset.sit");
        // Stand clears the sitting offset even though Sit was applied just before.
        clickButton("playerdollmod.screen.pose.preset.stand");
        assertEquals(0.0F, shown(pos).offsetY);
        clickButton("playerdollmod.screen.pose.preset.sit");

        // The save prompt takes typed characters and Enter. The new preset is the first entry of
        // the file's "presets" array, with its fields under "pose".
        clickButton("playerdollmod.screen.pose.preset.save");
        type("Sitting down");
        key(GLFW.GLFW_KEY_ENTER);
        JsonObject preset = JsonParser.parseString(Files.readString(PRESETS)).getAsJsonObject().getAsJsonArray("presets").get(0).getAsJsonObject();
        assertEquals("Sitting down", preset.get("name").getAsString());
        assertEquals(sitting.leftLegPitch, preset.getAsJsonObject("pose").get("leftLegPitch").getAsFloat());

        // Esc acts as a cancel: it goes back to the setup screen, and after one tick the server
        // again has the original leg pitch and offset.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertSame(setup, screen());
        HOST.tick();
        assertEquals(0.0F, doll.getPose().leftLegPitch, "Esc put the original pose back on the server");
        assertEquals(0.0F, doll.getPose().offsetY);
    }

    @Test
    void presetListLoadsTheSelectedPresetAndDeletesAfterConfirmingOrAtOnceWhenNotToAskAgain() throws Exception {
        // Three presets each set one field. Fields a preset leaves out read as 0 once it is
        // loaded, as bodyPitch shows.
        Files.writeString(PRESETS, "{\"presets\": [{\"name\": \"Sit\", \"pose\": {\"leftLegPitch\": -1.57}},"
                + " {\"name\": \"Wave\", \"pose\": {\"rightArmPitch\": -2.5}}, {\"name\": \"Bow\", \"pose\": {\"bodyPitch\": 0.5}}]}");
        class_2338 pos = new class_2338(414, 64, 0);
        openEditor(pos);
        class_437 editor = screen();
        clickButton("playerdollmod.screen.pose.preset.load");
        assertInstanceOf(PlayerDollPresetLoadScreen.class, screen());
        guiScaleOne();
        // The key hint line confirms that the list screen is drawn at the resized scale.
        assertNotNull(find(drawn(), "Up/Down: select  Enter: load  Esc: back"));
        // Clicking Sit selects row 0, then Down, Up, Down ends on row 1, Wave. Load applies it:
        // rightArmPitch becomes -2.5 and bodyPitch stays 0, since Bow was never loaded.
        clickText(drawn(), "Sit");
        key(GLFW.GLFW_KEY_DOWN);
        key(GLFW.GLFW_KEY_UP);
        key(GLFW.GLFW_KEY_DOWN);
        clickButton("playerdollmod.screen.pose.preset.load");
        assertSame(editor, screen());
        assertEquals(-2.5F, shown(pos).rightArmPitch);
        assertEquals(0.0F, shown(pos).bodyPitch);

        clickButton("playerdollmod.screen.pose.preset.load");
        guiScaleOne();
        // Delete opens a confirmation dialog first, and the file keeps all three presets until the
        // delete is confirmed.
        deleteRow("Sit");
        assertTrue(shows(drawn(), "playerdollmod.screen.pose.preset.delete_confirm.title"));
        assertEquals(3, presetCount());
        // Ticking the checkbox and confirming deletes Sit and stores "true". Deleting Bow right
        // after then needs no dialog, which leaves only Wave.
        clickText(drawn(), tr("playerdollmod.screen.pose.preset.delete_confirm.checkbox"));
        clickCentre(tr("playerdollmod.screen.pose.preset.delete_confirm.button"));
        assertEquals(2, presetCount());
        assertEquals("true", Files.readString(DELETE_CONFIRM));
        deleteRow("Bow");
        assertEquals(1, presetCount(), "deleted without asking");
        assertNotNull(find(drawn(), "Wave"));
        // Esc from the list returns to the same editor instance.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertSame(editor, screen());
    }

    @Test
    void scrollScalesTheSelectedLimbsANewChangeDropsRedoAndEscapeFirstDropsTheSelection() throws Exception {
        class_2338 pos = new class_2338(416, 64, 0);
        openEditor(pos);
        PlayerDollBlockEntity doll = serverDoll(pos);
        // Undo is pressed with an empty history, and the test goes on from the unchanged pose.
        clickButton("playerdollmod.screen.pose.undo");
        clickButton("playerdollmod.screen.pose.preset.sit");
        // Undoing Sit leaves it on the redo stack for the check after scaling.
        ctrlKey(GLFW.GLFW_KEY_Z, false);
        // Clicking this point on the right arm selects that limb, so the scroll wheel scales it.
        float[] arm = drawnAt("right_arm", -1, 4);
        click(arm[0], arm[1]);
        // Each scroll event carries a vertical amount of 1. Three of them from 1.0 reach 1.15,
        // which is 0.05 per notch.
        for (int i = 0; i < 3; i++) screen().method_25401(arm[0], arm[1], 0, 1);
        assertEquals(1.15F, shown(pos).armScale, 1e-5);
        // Redo does nothing now, because the scale change cleared the redo stack; the leg stays at
        // 0 instead of returning to sitting.
        ctrlKey(GLFW.GLFW_KEY_Y, false);
        assertEquals(0.0F, shown(pos).leftLegPitch, "scaling dropped the sitting pose from the redo history");
        // Twenty more notches at 0.05 each would reach 2.15, but the scale stops at 1.6.
        for (int i = 0; i < 20; i++) screen().method_25401(arm[0], arm[1], 0, 1);
        assertEquals(1.6F, shown(pos).armScale, 1e-5);
        // The first Esc only drops the selected limb, so the editor stays open.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(PlayerDollPoseScreen.class, screen());
        // Cancel sends the original pose back to the server, with armScale 1.0.
        clickButton("gui.cancel");
        assertEquals(1.0F, doll.getPose().armScale, "Cancel put the original pose back");
    }

    @Test
    void savingNeedsANameEscapeSavesNothingAndTheSameNameReplacesItsPreset() throws Exception {
        // Two presets already exist. Keep must survive untouched, and Mine is the one that a save
        // under the same name replaces.
        Files.writeString(PRESETS, "{\"presets\": [{\"name\": \"Keep\", \"pose\": {\"bodyPitch\": 0.5}}, {\"name\": \"Mine\", \"pose\": {}}]}");
        openEditor(new class_2338(418, 64, 0));
        clickButton("playerdollmod.screen.pose.preset.sit");
        clickButton("playerdollmod.screen.pose.preset.save");
        String before = Files.readString(PRESETS);
        // Four backspaces clear the name field. Enter with an empty name writes nothing, so the
        // file stays byte for byte the same.
        for (int i = 0; i < 4; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals(before, Files.readString(PRESETS), "no preset without a name");
        // Saving as "Mine" overwrites the second entry in place. The count stays 2, Keep still has
        // bodyPitch 0.5, and Mine now has the sitting leg pitch -1.57.
        type("Mine");
        key(GLFW.GLFW_KEY_ENTER);
        var presets = JsonParser.parseString(Files.readString(PRESETS)).getAsJsonObject().getAsJsonArray("presets");
        assertEquals(2, presets.size());
        assertEquals(0.5F, presets.get(0).getAsJsonObject().getAsJsonObject("pose").get("bodyPitch").getAsFloat());
        assertEquals(-1.57F, presets.get(1).getAsJsonObject().getAsJsonObject("pose").get("leftLegPitch").getAsFloat());
        clickButton("playerdollmod.screen.pose.preset.save");
        type("Other");
        // Esc in the prompt drops the typed name; the editor stays and the file still holds two
        // presets.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(PlayerDollPoseScreen.class, screen());
        assertEquals(2, presetCount());
    }

    @Test
    void deleteDialogClosesByEscapeCancelOrAClickOutsideAndEnterConfirms() throws Exception {
        // Both presets have empty poses, because only their names and count matter here.
        Files.writeString(PRESETS, "{\"presets\": [{\"name\": \"One\", \"pose\": {}}, {\"name\": \"Two\", \"pose\": {}}]}");
        openEditor(new class_2338(419, 64, 0));
        class_437 editor = screen();
        clickButton("playerdollmod.screen.pose.preset.load");
        guiScaleOne();
        // The dialog closes without deleting in three ways: Esc, its own Cancel button, and a
        // click at (2, 2) outside it.
        deleteRow("One");
        key(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(PlayerDollPresetLoadScreen.class, screen());
        deleteRow("One");
        clickCentre(tr("gui.cancel"));
        deleteRow("One");
        click(2, 2);
        assertEquals(2, presetCount());
        // While the dialog is open, a click on the Load button underneath only closes the dialog
        // and loads nothing.
        deleteRow("One");
        clickButton("playerdollmod.screen.pose.preset.load");
        assertInstanceOf(PlayerDollPresetLoadScreen.class, screen(), "the dialog keeps the Load button under it from loading");
        assertFalse(shows(drawn(), "playerdollmod.screen.pose.preset.delete_confirm.title"));
        // Enter confirms the delete. The checkbox was not ticked, so no answer is stored and the
        // next delete asks again.
        deleteRow("One");
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals(1, presetCount());
        assertFalse(Files.exists(DELETE_CONFIRM), "asked again next time");
        // A hand-written " TRUE\n" also counts as yes, so Two is deleted without a dialog.
        Files.writeString(DELETE_CONFIRM, " TRUE\n");
        deleteRow("Two");
        assertEquals(0, presetCount());
        // Enter on an empty list loads nothing, and the list screen stays.
        key(GLFW.GLFW_KEY_ENTER);
        assertInstanceOf(PlayerDollPresetLoadScreen.class, screen(), "nothing left to load");
        key(GLFW.GLFW_KEY_ESCAPE);
        assertSame(editor, screen());
    }

    private static int presetCount() throws Exception {
        // Counts the entries straight from the file, so the number reflects only what was written
        // to disk.
        return JsonParser.parseString(Files.readString(PRESETS)).getAsJsonObject().getAsJsonArray("presets").size();
    }

    /** Clicks the delete button drawn in the preset's row (the one nearest below its name). */
    private static void deleteRow(String name) {
        // Reads one frame, so the name and the buttons come from the same render.
        List<String> drawn = drawn();
        int[] row = find(drawn, name);
        // Every delete button has the same label. The one with the smallest vertical distance to
        // the name's y, above or below, belongs to that row.
        int[] delete = findAll(drawn, tr("playerdollmod.screen.pose.preset.delete")).stream()
                .min((a, b) -> Math.abs(a[1] - row[1]) - Math.abs(b[1] - row[1])).orElseThrow();
        clickCentre(delete, tr("playerdollmod.screen.pose.preset.delete"));
    }

    /** Clicks the text drawn last (a dialog is drawn over the list). */
    private static void clickCentre(String text) {
        // A dialog drawn over the list can repeat a label such as Cancel, and the last match is
        // the dialog's copy.
        List<int[]> all = findAll(drawn(), text);
        clickCentre(all.get(all.size() - 1), text);
    }

    private static void clickCentre(int[] at, String text) {
        // A text position is the label's top-left corner. Adding half the label's font width and 4
        // px lands in the middle of it.
        click(at[0] + HOST.client.field_1772.method_1727(text) / 2.0, at[1] + 4);
    }
}
