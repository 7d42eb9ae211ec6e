/*
 * Drives the display doll's screen through the shared screen driver. A display doll is placed and
 * opened by right-click, then clicked, dragged, typed into and given picked files as a player
 * would, and each result is checked on the server block entity and in the overlay message.
 * Shift-clicking chibis fills the side and head slots, the slider sets the side height between
 * -0.8 and 0.8, and Enter sends only the fields that changed. Escape and walking out of reach both
 * close the screen without sending changes.
 */
package com.qualaza.playerdollmod.client.gui;

import static com.qualaza.playerdollmod.client.gui.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;

import java.nio.file.Path;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DisplayDollScreenTest {
    @AfterEach
    void leaveScreen() {
        // Empties the first slot on both sides and leaves the screen, so a failed test leaves
        // neither a stack nor a screen for the next one.
        HOST.player.method_31548().method_5447(0, class_1799.field_8037);
        HOST.clientPlayer.method_31548().method_5447(0, class_1799.field_8037);
        leave();
    }

    /** Gives the player a stack in the first hotbar slot, on the server and (as the game syncs it) on the client. */
    private static void give(class_1799 stack) {
        HOST.player.method_31548().method_5447(0, stack);
        HOST.clientPlayer.method_31548().method_5447(0, stack.method_7972());
    }

    private static void clickWithShift(int[] at) {
        // Left shift is held around the click so the click counts as a shift-click. The tick after
        // release lets the server apply the move.
        press(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_MOD_SHIFT);
        click(at[0] + 8, at[1] + 8);
        release(GLFW.GLFW_KEY_LEFT_SHIFT, 0);
        HOST.tick();
    }

    private static int[] item(String id) {
        // Returns the x and y of the first drawn "item" line with the given id, or null if the
        // item is not drawn.
        return drawn().stream().map(line -> line.split(" ")).filter(p -> p[0].equals("item") && p[3].equals(id))
                .map(p -> new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])}).findFirst().orElse(null);
    }

    @Test
    void displayDollScreenFillsSlotsSetsSideHeightImportsSkinAndSubmitsOnlyChangedFields() throws Exception {
        class_2338 pos = new class_2338(420, 64, 0);
        place(PlayerDollMod.DISPLAY_DOLL_ITEM, pos);
        // Two chibis in one stack: the single shift-click below puts one in the side slot and one
        // in the head slot, leaving the slot empty.
        give(new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM, 2));
        assertInstanceOf(DisplayDollScreen.class, rightClick(pos));
        DisplayDollBlockEntity doll = serverDoll(pos);

        clickWithShift(item("playerdollmod:chibi_doll"));
        assertTrue(doll.method_5438(0).method_31574(PlayerDollMod.CHIBI_DOLL_ITEM), "side slot");
        assertTrue(doll.method_5438(1).method_31574(PlayerDollMod.CHIBI_DOLL_ITEM), "head slot");
        assertTrue(HOST.player.method_31548().method_5438(0).method_7960());

        // Dragging the slider thumb 60 to the right raises the side offset above 0.3.
        int[] thumb = thumbs(drawn()).get(0);
        drag(thumb[0], thumb[1], 60, 0, 0);
        assertTrue(doll.getSideYOffset() > 0.3F, "DisplaySideOffsetPayload: " + doll.getSideYOffset());

        // The URL serving a 64×64 PNG is typed as the doll's ID and sent with Enter. The server's
        // name is then polled with waitFor instead of checked at once.
        String url = skinUrl(png("shelf", 64, 64));
        type(url);
        key(GLFW.GLFW_KEY_ENTER);
        waitFor("the doll's ID", () -> url.equals(doll.getProfile().getName()));
        assertEquals(tr("playerdollmod.screen.display_doll.name_updated", url), HOST.clientPlayer.overlay.getString());

        // The reopened screen shows the doll's current contents, which still include both chibis.
        rightClick(pos);
        assertEquals(2, drawn().stream().filter(line -> line.startsWith("item ") && line.endsWith(" playerdollmod:chibi_doll")).count(),
                "the reopened screen shows the doll's two chibis");
        // A 64×32 PNG is accepted for import; the other test shows that a 64×48 one is refused.
        Path skin = png("display", 64, 32);
        pickFile(skin, () -> clickButton("playerdollmod.screen.skin.import"));
        assertTrue(doll.hasCustomSkinData(), "SkinDataPayload reached the server");
        assertEquals(tr("playerdollmod.screen.skin.imported", skin.getFileName().toString()), HOST.clientPlayer.overlay.getString());

        // Clicking the hint text focuses the name tag field. Enter after typing sends the tag and
        // closes the screen.
        clickText(drawn(), tr("playerdollmod.screen.id_setup.name_tag_hint"));
        type("Shelf");
        key(GLFW.GLFW_KEY_ENTER);
        assertNull(screen());
        assertEquals("Shelf", doll.getNameTag());
        assertEquals(tr("playerdollmod.screen.display_doll.name_tag_updated", "Shelf"), HOST.clientPlayer.overlay.getString());
        // About half a second of ticks gives any further payload time to reach the server before
        // the last check.
        for (int i = 0; i < 20; i++) {
            HOST.tick();
            Thread.sleep(25);
        }
        assertTrue(doll.hasCustomSkinData(), "the unchanged name was not sent (it would replace the imported skin)");
    }

    @Test
    void sideHeightStopsAtItsEndsAnUnusableSkinIsRefusedAndEscapeSubmitsNothing() throws Exception {
        class_2338 pos = new class_2338(422, 64, 0);
        place(PlayerDollMod.DISPLAY_DOLL_ITEM, pos);
        rightClick(pos);
        DisplayDollBlockEntity doll = serverDoll(pos);
        // "Bob# x" shows as "Bobx", because the name field drops # and the space.
        type("Bob# x");
        assertNotNull(find(drawn(), "Bobx"), "the name field refused # and the space");
        int[] thumb = thumbs(drawn()).get(0);
        // -400 goes far past the left end, so the offset stops at -0.8. The thumb is looked up
        // again because it moved, and 800 past the right end stops at 0.8.
        drag(thumb[0], thumb[1], -400, 0, 0);
        assertEquals(-0.8F, doll.getSideYOffset());
        thumb = thumbs(drawn()).get(0);
        drag(thumb[0], thumb[1], 800, 0, 0);
        assertEquals(0.8F, doll.getSideYOffset());

        pickFile(png("tall", 64, 48), () -> clickButton("playerdollmod.screen.skin.import"));
        assertEquals(tr("playerdollmod.screen.skin.import_failed"), HOST.clientPlayer.overlay.getString());
        assertFalse(doll.hasCustomSkinData());

        // Escape closes without sending, so the name stays the default T_alex. The server's open
        // handler is back to the player's own.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(screen());
        HOST.tick();
        assertEquals("T_alex", doll.getProfile().getName());
        assertSame(HOST.player.field_7498, HOST.player.field_7512, "the server closed the doll's screen handler");

        rightClick(pos);
        // Standing 20 blocks away puts the player out of reach, and one tick is enough for the
        // server to close the screen.
        standAt(pos.method_10263() + 0.5, pos.method_10260() + 20.5);
        HOST.tick();
        assertNull(screen(), "walked out of reach: the server closed the screen");
        assertSame(HOST.player.field_7498, HOST.player.field_7512);
    }
}
