/*
 * Tests the doll ID hint on the client action bar. Pressing V toggles a mode that rewrites the
 * overlay every tick with "Player ID: " and the name of the doll under the crosshair, and a middle
 * click shows it only once. The dolls are placed with embedded skins. The crosshair is moved by
 * assigning a hit result to the client field, and the player's overlay is read after a tick. The
 * middle-click test drives the real mouse through the external xdotool command, so it needs a
 * display the window is on.
 */
package com.qualaza.playerdollmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.ExampleHost;

class DollIdHintTest {
    @Test
    void vTogglesAnActionBarShowingTheIdOfTheDollUnderTheCrosshair() {
        ExampleHost host = ClientDolls.host();
        class_2338 alpha = placeNamed(new class_2338(328, 64, 0), "Alpha");
        class_2338 beta = placeNamed(new class_2338(332, 64, 0), "Beta");
        class_1533 frame = new class_1533(host.clientWorld);
        class_1799 framed = new class_1799(PlayerDollMod.DOLL_ITEM);
        // A prefixed name like this one is not shown raw; the assertion below expects a different
        // form for it.
        PlayerDollItemData.setPlayerName(framed, "tid:5");
        // The frame is built but never added to the world. Only the entity hit below refers to it.
        frame.method_6933(framed, false);
        try {
            // Aiming at the cell above the base must still report the doll below it.
            host.client.field_1765 = hit(alpha.method_10084());
            pressV(host);
            assertEquals("Player ID: Alpha", shown(host));
            host.client.field_1765 = hit(beta);
            assertEquals("Player ID: Beta", shown(host));
            host.client.field_1765 = new class_3966(frame);
            assertEquals("Player ID: LittleSkin#5", shown(host));
            // While the mode is on and nothing is targeted, the bar is cleared to an empty string,
            // not left null.
            host.client.field_1765 = null;
            assertEquals("", shown(host));
            host.client.field_1765 = hit(beta);
            assertEquals("Player ID: Beta", shown(host));
        } finally {
            // Toggling off in finally keeps the mode from leaking into later tests that share the
            // booted host.
            pressV(host);
            host.client.field_1765 = null;
        }
        // Turning the mode off leaves an empty bar. After that, with the overlay reset to null and
        // a doll targeted, a further tick must write nothing.
        assertEquals("", host.clientPlayer.overlay.getString());
        host.clientPlayer.overlay = null;
        host.client.field_1765 = hit(beta);
        host.tick();
        host.client.field_1765 = null;
        assertNull(host.clientPlayer.overlay);
    }

    @Test
    void middleClickOnADollShowsItsIdOnce() throws Exception {
        ExampleHost host = ClientDolls.host();
        class_2338 gamma = placeNamed(new class_2338(336, 64, 0), "Gamma");
        long window = host.client.method_22683().method_4490();
        int[] x = new int[1];
        int[] y = new int[1];
        // The window's screen position is used so the pointer lands 100 pixels inside the window
        // on both axes.
        GLFW.glfwGetWindowPos(window, x, y);
        host.client.field_1765 = hit(gamma.method_10084());
        host.clientPlayer.overlay = null;
        try {
            // The real middle button, pressed on the display the client's window is on
            xdotool("mousemove", "--sync", String.valueOf(x[0] + 100), String.valueOf(y[0] + 100), "mousedown", "2");
            // Polls for up to 200 rounds of 10 ms, because the button press reaches the client
            // asynchronously.
            for (int i = 0; i < 200 && host.clientPlayer.overlay == null; i++) {
                Thread.sleep(10);
                host.tick();
            }
            assertEquals("Player ID: Gamma", host.clientPlayer.overlay.getString());
            host.clientPlayer.overlay = null;
            // The button is still held during these five ticks, so an empty overlay shows the hint
            // fires once per press, not on every tick it is held.
            for (int i = 0; i < 5; i++) host.tick();
            assertNull(host.clientPlayer.overlay);
        } finally {
            xdotool("mouseup", "2");
            // Waits until GLFW reports the middle button released, so no later test starts with it
            // held down.
            for (int i = 0; i < 200 && GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS; i++) {
                Thread.sleep(10);
                host.tick();
            }
            host.client.field_1765 = null;
        }
    }

    private static class_2338 placeNamed(class_2338 pos, String id) {
        // An embedded skin, so the server looks up no profile for the name
        ClientDolls.place(pos, ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
            nbt.method_10582("PlayerName", id);
            // Gray skin bytes embedded in the item data.
            nbt.method_10570("CustomSkinData", ClientDolls.skinPng(0x808080));
        }));
        return pos;
    }

    private static class_3965 hit(class_2338 pos) {
        return new class_3965(class_243.method_24953(pos), class_2350.field_11043, pos, false);
    }

    private static void pressV(ExampleHost host) {
        long window = host.client.method_22683().method_4490();
        // A press followed by a release counts as one toggle, and the tick that follows lets the
        // client handle it.
        host.client.field_1774.method_1466(window, GLFW.GLFW_KEY_V, 0, GLFW.GLFW_PRESS, 0);
        host.client.field_1774.method_1466(window, GLFW.GLFW_KEY_V, 0, GLFW.GLFW_RELEASE, 0);
        host.tick();
    }

    /** The action bar after a client tick. */
    private static String shown(ExampleHost host) {
        host.tick();
        class_2561 overlay = host.clientPlayer.overlay;
        return overlay == null ? null : overlay.getString();
    }

    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        // A non-zero exit code fails the test, so a missing tool or display is reported here
        // rather than as a timeout later.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
