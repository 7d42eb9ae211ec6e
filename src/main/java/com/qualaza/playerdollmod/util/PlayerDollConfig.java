/*
 * Holds six process-wide on/off switches, glow and cape for each DollType, and mirrors them to
 * playerdollmod.json in the loader's config directory. Every setter changes one volatile field and
 * then rewrites the whole file through save(), so the file tracks the last value set. load() goes
 * the other way: it fills the fields from the file, or writes the current values when no file
 * exists. Before load() or any setter runs, all six switches read true.
 */
package com.qualaza.playerdollmod.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * 玩家人偶配置管理
 * 决定不同尺寸模型是否带辉光和披风效果
 *
 * 配置以 JSON 形式存储在 &lt;configDir&gt;/playerdollmod.json：
 * <pre>
 * {
 *   "glow_player":  true,
 *   "glow_chibi":   true,
 *   "glow_display": true,
 *   "cape_player":  true,
 *   "cape_chibi":   true,
 *   "cape_display": true
 * }
 * </pre>
 */
public final class PlayerDollConfig {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Resolved once, when the class is initialised, so the path stays fixed for the rest of the
     * process.
     */
    private static final Path CONFIG_FILE =
            FabricLoader.getInstance().getConfigDir().resolve("playerdollmod.json");

    /** 模型尺寸类型 */
    public enum DollType {
        /**
         * key() returns the lowercase suffix, but load() and save() spell out their JSON keys
         * literally rather than building them from it.
         */
        PLAYER("player"),
        CHIBI("chibi"),
        DISPLAY("display");

        private final String key;
        DollType(String key) { this.key = key; }
        public String key() { return key; }
    }

    // ── 辉光配置 ──
    private static volatile boolean glowPlayer  = true;
    /**
     * Volatile so that a value written on one thread, for example by a setter, is seen by readers
     * on other threads.
     */
    private static volatile boolean glowChibi   = true;
    private static volatile boolean glowDisplay = true;

    // ── 披风配置 ──
    private static volatile boolean capePlayer  = true;
    private static volatile boolean capeChibi   = true;
    private static volatile boolean capeDisplay = true;

    private PlayerDollConfig() {}

    // ── 辉光 ──

    public static boolean isGlowing(DollType type) {
        // The switch expression covers all three constants, so no default branch is needed; a null
        // type throws NullPointerException.
        return switch (type) {
            case PLAYER  -> glowPlayer;
            case CHIBI   -> glowChibi;
            case DISPLAY -> glowDisplay;
        };
    }

    public static void setGlowing(DollType type, boolean value) {
        switch (type) {
            case PLAYER  -> glowPlayer  = value;
            case CHIBI   -> glowChibi   = value;
            case DISPLAY -> glowDisplay = value;
        }
        // Every toggle costs one full file write; on an I/O failure the warning is logged and the
        // in-memory value stays changed.
        save();
    }

    // ── 披风 ──

    public static boolean isCapeEnabled(DollType type) {
        return switch (type) {
            case PLAYER  -> capePlayer;
            case CHIBI   -> capeChibi;
            case DISPLAY -> capeDisplay;
        };
    }

    public static void setCapeEnabled(DollType type, boolean value) {
        switch (type) {
            case PLAYER  -> capePlayer  = value;
            case CHIBI   -> capeChibi   = value;
            case DISPLAY -> capeDisplay = value;
        }
        save();
    }

    // ── 持久化 ──

    /** 从配置文件加载设置；不存在则创建默认配置。 */
    public static void load() {
        // A missing file, or a path that is not a regular file, counts as a first run: the current
        // field values are written out and nothing is read.
        if (!Files.isRegularFile(CONFIG_FILE)) {
            save(); // 首次运行：写默认配置
            return;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            // Throws if the text is not valid JSON or its top level is not an object; the catch
            // below then logs the error and leaves all six fields as they were.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Each key is read on its own, so a file holding only "glow_chibi": false turns that
            // switch off and sets the other five to true.
            glowPlayer  = readBool(root, "glow_player",  true);
            glowChibi   = readBool(root, "glow_chibi",   true);
            glowDisplay = readBool(root, "glow_display", true);
            capePlayer  = readBool(root, "cape_player",  true);
            capeChibi   = readBool(root, "cape_chibi",   true);
            capeDisplay = readBool(root, "cape_display", true);
        } catch (Exception e) {
            LOGGER.warn("Failed to load playerdollmod config, using defaults", e);
        }
    }

    private static boolean readBool(JsonObject root, String key, boolean fallback) {
        // Only a JSON primitive is read; a missing key, array, object or JSON null returns the
        // fallback.
        if (root.has(key) && root.get(key).isJsonPrimitive()) {
            return root.get(key).getAsBoolean();
        }
        return fallback;
    }

    private static void save() {
        try {
            // Creates the config directory first so that the first save also succeeds when that
            // directory does not exist yet.
            Files.createDirectories(CONFIG_FILE.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("glow_player",  glowPlayer);
            root.addProperty("glow_chibi",   glowChibi);
            root.addProperty("glow_display", glowDisplay);
            root.addProperty("cape_player",  capePlayer);
            root.addProperty("cape_chibi",   capeChibi);
            root.addProperty("cape_display", capeDisplay);
            // Pretty printing puts one key per line, giving the layout shown in the class comment.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // Only IOException is caught, so a failed directory creation or write is logged and
            // never reaches callers such as setGlowing.
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                gson.toJson(root, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to save playerdollmod config", e);
        }
    }
}
