// Stand-in for Minecraft's Util (net.minecraft.util.Util).
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class class_156 {
    private static final ExecutorService MAIN_WORKER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {}

    public static long method_658() { return System.nanoTime() / 1_000_000L; }

    public static ExecutorService method_18349() { return MAIN_WORKER; }

    public static class_158 method_668() { return OPERATING_SYSTEM; }

    /** The host's desktop: files and folders it was asked to open, in order (there is no file manager to show them). */
    public static class class_158 {
        public final List<File> opened = new ArrayList<>();

        public void method_672(File file) {
            opened.add(file);
        }
    }
}
