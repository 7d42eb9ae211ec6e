package com.qualaza.playerdollmod.client.gui;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_3965;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;
import standin.ExampleHost;

/** Plays the stand-in client as a player does: places and right-clicks dolls, types, clicks and drags on what the screen drew. */
final class ScreenDriver {
    /**
     * Booted once for every test class that uses this driver, so world, player and screen carry
     * over between tests.
     */
    static final ExampleHost HOST = ExampleHost.boot();
    private static HttpServer skinServer;

    private ScreenDriver() {}

    /** Places a doll from its item, the player standing three blocks in front of it. */
    static void place(class_1792 item, class_2338 pos) {
        // The block's centre column, three blocks toward +z.
        standAt(pos.method_10263() + 0.5, pos.method_10260() + 3.5);
        HOST.player.method_6122(class_1268.field_5808, new class_1799(item));
        // Uses the held item on the top face of the block at pos.
        HOST.player.field_13974.method_14262(HOST.player, HOST.world, HOST.player.method_5998(class_1268.field_5808),
                class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        // The hand is emptied again, so later right-clicks on the doll are made with nothing held.
        HOST.player.method_6122(class_1268.field_5808, class_1799.field_8037);
        HOST.tick();
    }

    static void standAt(double x, double z) {
        // The server and client players are both moved, so the two sides agree on where the player
        // stands.
        HOST.player.method_5814(x, 64.0, z);
        HOST.clientPlayer.method_5814(x, 64.0, z);
    }

    /** Leaves the screen and puts the player back where the host started it. */
    static void leave() {
        HOST.client.method_1507(null);
        // The position the host started the player at.
        standAt(0.5, 3.5);
        HOST.tick();
    }

    static class_437 rightClick(class_2338 pos) {
        HOST.client.field_1761.method_2896(HOST.clientPlayer, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11043, pos, false));
        HOST.tick();
        return screen();
    }

    static class_437 screen() { return HOST.client.field_1755; }

    @SuppressWarnings("unchecked")
    static <T extends class_2586> T serverDoll(class_2338 pos) { return (T) HOST.world.method_8321(pos); }

    @SuppressWarnings("unchecked")
    static <T extends class_2586> T clientDoll(class_2338 pos) { return (T) HOST.clientWorld.method_8321(pos); }

    // Keys and typed characters through the window's GLFW callbacks
    static void press(int key, int mods) { HOST.client.field_1774.method_1466(window(), key, 0, GLFW.GLFW_PRESS, mods); }

    static void release(int key, int mods) { HOST.client.field_1774.method_1466(window(), key, 0, GLFW.GLFW_RELEASE, mods); }

    static void key(int key) { key(key, 0); }

    static void key(int key, int mods) {
        press(key, mods);
        release(key, mods);
    }

    /** Ctrl (and Shift when asked) held down while the key is pressed. */
    static void ctrlKey(int key, boolean shift) {
        int mods = GLFW.GLFW_MOD_CONTROL | (shift ? GLFW.GLFW_MOD_SHIFT : 0);
        press(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_MOD_CONTROL);
        if (shift) press(GLFW.GLFW_KEY_LEFT_SHIFT, mods);
        key(key, mods);
        if (shift) release(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_MOD_CONTROL);
        release(GLFW.GLFW_KEY_LEFT_CONTROL, 0);
    }

    static void type(String text) {
        // Sent by code point, so a character outside the BMP arrives as one character event, not
        // two surrogates.
        text.codePoints().forEach(c -> HOST.client.field_1774.method_1457(window(), c, 0));
    }

    private static long window() { return HOST.client.method_22683().method_4490(); }

    // The mouse, as the game passes it to the screen
    static void click(double x, double y) { click(x, y, 0); }

    static void click(double x, double y, int button) {
        screen().method_25402(x, y, button);
        screen().method_25406(x, y, button);
    }

    /** Presses at (x, y), moves by (dx, dy) in four steps and releases there. */
    static void drag(double x, double y, double dx, double dy, int button) {
        class_437 screen = screen();
        screen.method_25402(x, y, button);
        for (int i = 1; i <= 4; i++) {
            screen.method_25403(x + dx * i / 4, y + dy * i / 4, button, dx / 4, dy / 4);
        }
        screen.method_25406(x + dx, y + dy, button);
    }

    // What the screen drew
    static class_332 render(int mouseX, int mouseY) { return HOST.client.render(mouseX, mouseY); }

    /**
     * Rendered with the mouse at (0, 0), so nothing the tests look for is hovered.
     */
    static List<String> drawn() { return render(0, 0).drawn; }

    static String tr(String key, Object... args) { return class_2561.method_43469(key, args).getString(); }

    /** Where the text was drawn, {x, y}, or null. */
    static int[] find(List<String> drawn, String text) {
        List<int[]> all = findAll(drawn, text);
        return all.isEmpty() ? null : all.get(0);
    }

    static List<int[]> findAll(List<String> drawn, String text) {
        // Lines read "text x y string". The split limit of 4 keeps spaces inside the string.
        return drawn.stream().map(line -> line.split(" ", 4)).filter(p -> p[0].equals("text") && p.length == 4 && p[3].equals(text))
                .map(p -> new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])}).toList();
    }

    /** The first fill of the colour (hex, as drawn), {x1, y1, x2, y2}. */
    static int[] fill(List<String> drawn, String color) {
        // Lines read "fill x1 y1 x2 y2 colour"; the colour is compared as drawn, in lower-case
        // hex.
        return drawn.stream().map(line -> line.split(" ")).filter(p -> p[0].equals("fill") && p[5].equals(color)).findFirst()
                .map(p -> new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4])})
                .orElseThrow(() -> new AssertionError("No fill " + color));
    }

    /** Whether the translated text was drawn, whole or cut short with "...". */
    static boolean shows(List<String> drawn, String key, Object... args) {
        String full = tr(key, args);
        return drawn.stream().filter(line -> line.startsWith("text ")).map(line -> line.split(" ", 4))
                .filter(parts -> parts.length == 4).map(parts -> parts[3])
                .anyMatch(text -> text.equals(full) || text.endsWith("...") && text.length() > 8
                        && full.startsWith(text.substring(0, text.length() - 3)));
    }

    /** Clicks the button labelled with the translated key (a widget draws its label as "[label]" at its corner). */
    static void clickButton(String key) { clickText(drawn(), "[" + tr(key) + "]"); }

    static void clickText(List<String> drawn, String text) {
        int[] at = find(drawn, text);
        if (at == null) fail("Not drawn: " + text + " in " + drawn);
        // 3 px in from the text's corner lands on the label, not next to it.
        click(at[0] + 3, at[1] + 3);
    }

    /** The centres {x, y} of the slider thumbs drawn (0xFFE3E9F0 circles), in drawing order. */
    static List<int[]> thumbs(List<String> drawn) {
        // Only fills 11 px wide count, which skips other fills of this colour. x1 + 5 is the
        // middle of the 11, and y is the fill's top.
        return drawn.stream().map(line -> line.split(" ")).filter(p -> p[0].equals("fill") && p[5].equals("ffe3e9f0")
                && Integer.parseInt(p[3]) - Integer.parseInt(p[1]) == 11).map(p -> new int[] {Integer.parseInt(p[1]) + 5, Integer.parseInt(p[2])})
                .toList();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 tries 25 ms apart: about 10 s, plus the time the ticks take.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            HOST.tick();
            Thread.sleep(25);
        }
        fail("Timed out waiting for " + what);
    }

    /** A PNG image of the given size, in a folder of the game's own (few names there, none a prefix of another). */
    static Path png(String name, int width, int height) throws IOException {
        Path file = HOST.client.field_1697.toPath().resolve("skin-import").resolve(name + ".png");
        Files.createDirectories(file.getParent());
        ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        return file;
    }

    /** A skin served on loopback, as a direct PNG URL a player may type. */
    static synchronized String skinUrl(Path png) throws IOException {
        if (skinServer == null) {
            // Port 0 lets the system pick a free port. The server is made once and serves every
            // skin after it.
            skinServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            skinServer.start();
        }
        String path = "/skins/" + png.getFileName();
        // Each file name may be served once, since a path can have only one context. The file is
        // read on each request, so a rewrite of it is served.
        skinServer.createContext(path, exchange -> {
            byte[] bytes = Files.readAllBytes(png);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + skinServer.getAddress().getPort() + path;
    }

    /**
     * Runs what opens the native file dialog (the game waits until it closes) while a "user" answers the real zenity
     * window on the display: its location field (Ctrl+L) gets the file's path and Return, retried until the dialog
     * closes. Like a window manager, the display first names the game's window as the active one. The user is one shell
     * started before the dialog: no process is started from this JVM while the dialog's own is being forked (it would
     * inherit the pipes). A dialog still open 20 s after the user gave up is closed.
     */
    static void pickFile(Path file, Runnable openDialog) throws Exception {
        try {
            // Bounded so that a display that does not answer cannot stall the test.
            run("xprop", "-root", "-f", "_NET_ACTIVE_WINDOW", "32c", "-set", "_NET_ACTIVE_WINDOW",
                    String.valueOf(GLFWNativeX11.glfwGetX11Window(HOST.client.method_22683().method_4490()))).waitFor(10, TimeUnit.SECONDS);
        } catch (IOException noXprop) {
            // without xprop the dialog does not look for the active window either
        }
        // "$0" is the file path given after the script. The shell waits up to 30 s for a visible
        // zenity window, then types the path up to five times, 1.5 s apart. Once the window is
        // gone, windowfocus fails and the shell exits.
        Process user = run("bash", "-c", "w=$(timeout 30 xdotool search --sync --onlyvisible --class zenity | head -n 1) || exit;"
                + " for i in 1 2 3 4 5; do sleep 1.5; timeout 20 xdotool windowfocus $w key ctrl+l ctrl+a type --delay 20 \"$0\" || exit; xdotool key Return; done",
                file.toString());
        java.util.concurrent.atomic.AtomicBoolean answered = new java.util.concurrent.atomic.AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            try {
                user.waitFor();
                // The watchdog starts its 20 s only after the user shell has ended.
                Thread.sleep(20_000);
                if (!answered.get()) ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").endsWith("zenity")).forEach(ProcessHandle::destroy);
            } catch (InterruptedException done) {
                // answered
            }
        }, "file-dialog-watchdog");
        // A daemon, so a waiting watchdog never keeps the JVM running.
        watchdog.setDaemon(true);
        watchdog.start();
        openDialog.run();
        answered.set(true);
        watchdog.interrupt();
        // Ends the user shell if it is still retrying on a dialog that already closed.
        user.destroy();
    }

    private static Process run(String... command) throws IOException {
        // Input from /dev/null and output discarded, so no pipe links this JVM to the child.
        return new ProcessBuilder(command).redirectInput(new java.io.File("/dev/null"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }
}
