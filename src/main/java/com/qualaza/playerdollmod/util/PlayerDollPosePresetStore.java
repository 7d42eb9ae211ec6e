/*
 * Stores named doll pose presets as one pretty-printed JSON file in the Fabric config directory
 * and reads them back. On load, loadPresets accepts two layouts: an object whose "presets" array
 * holds name/pose objects, or an older layout where the root object is itself a single pose, which
 * comes back as one entry named LEGACY_PRESET_NAME. Reading is lenient: a missing or unreadable
 * file gives an empty list, and bad entries are skipped instead of throwing. savePresets always
 * writes the array layout, so a legacy file takes the array form after its first save. writePose
 * and readPose must use the same key set for a pose to survive a round trip.
 */
package com.qualaza.playerdollmod.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class PlayerDollPosePresetStore {
    /**
     * Used only for output; parsing goes through JsonParser directly.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String ROOT_PRESETS = "presets";
    private static final String ROOT_NAME = "name";
    private static final String ROOT_POSE = "pose";
    /**
     * Name given to the single preset recovered from a legacy-layout file.
     */
    private static final String LEGACY_PRESET_NAME = "Preset 1";
    /**
     * Resolved once when the class initializes, so FabricLoader must already be available the
     * first time this class is touched.
     */
    private static final Path PRESET_PATH = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("playerdollmod_pose_preset.json");

    private PlayerDollPosePresetStore() {}

    /**
     * The List.of results are immutable, while the array path returns a mutable ArrayList, so
     * callers should not rely on being able to modify the result.
     */
    public static List<PresetEntry> loadPresets() {
        if (!Files.isRegularFile(PRESET_PATH)) {
            return List.of();
        }

        try (Reader reader = Files.newBufferedReader(PRESET_PATH, StandardCharsets.UTF_8)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                return List.of();
            }

            JsonObject root = rootElement.getAsJsonObject();
            // A "presets" key whose value is not an array falls through to the legacy path;
            // because readPose defaults every missing key, a root such as {} or {"presets": 5}
            // yields one "Preset 1" entry holding a default pose.
            if (root.has(ROOT_PRESETS) && root.get(ROOT_PRESETS).isJsonArray()) {
                return readPresetArray(root.getAsJsonArray(ROOT_PRESETS));
            }

            PlayerDollPose legacyPose = readPose(root);
            return legacyPose == null ? List.of() : List.of(new PresetEntry(LEGACY_PRESET_NAME, legacyPose));
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Writes the entries in list order and replaces the whole file; the list must not be null
     * because the for-each loop dereferences it. Returns true only when the write finished without
     * an IOException.
     */
    public static boolean savePresets(List<PresetEntry> presets) {
        JsonObject root = new JsonObject();
        JsonArray presetArray = new JsonArray();

        for (PresetEntry preset : presets) {
            JsonObject presetJson = new JsonObject();
            presetJson.addProperty(ROOT_NAME, preset.name());
            presetJson.add(ROOT_POSE, writePose(preset.pose()));
            presetArray.add(presetJson);
        }
        root.add(ROOT_PRESETS, presetArray);

        try {
            // Ensures the config directory exists, since newBufferedWriter fails when the parent
            // directory is absent.
            Files.createDirectories(PRESET_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PRESET_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Skips any element that is not an object, lacks a name or pose, has a non-object pose, or
     * whose pose readPose rejects. A numeric name is read as its text, but a name that getAsString
     * cannot handle throws out of this loop, and loadPresets then discards every preset.
     */
    private static List<PresetEntry> readPresetArray(JsonArray presetsJson) {
        List<PresetEntry> presets = new ArrayList<>();
        for (JsonElement element : presetsJson) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject presetJson = element.getAsJsonObject();
            if (!presetJson.has(ROOT_NAME) || !presetJson.has(ROOT_POSE) || !presetJson.get(ROOT_POSE).isJsonObject()) {
                continue;
            }

            PlayerDollPose pose = readPose(presetJson.getAsJsonObject(ROOT_POSE));
            if (pose == null) {
                continue;
            }

            presets.add(new PresetEntry(presetJson.get(ROOT_NAME).getAsString(), pose));
        }
        return presets;
    }

    /**
     * Each key written here must match a key read in readPose; a new PlayerDollPose field has to
     * be added to both methods or it will be lost on reload.
     */
    private static JsonObject writePose(PlayerDollPose pose) {
        JsonObject json = new JsonObject();
        json.addProperty("modelScale", pose.modelScale);
        json.addProperty("bodyScale", pose.bodyScale);
        json.addProperty("headScale", pose.headScale);
        json.addProperty("armScale", pose.armScale);
        json.addProperty("legScale", pose.legScale);
        json.addProperty("flattenY", pose.flattenY);
        json.addProperty("widthScale", pose.widthScale);

        json.addProperty("modelPitch", pose.modelPitch);
        json.addProperty("modelYaw", pose.modelYaw);
        json.addProperty("modelRoll", pose.modelRoll);
        json.addProperty("bodyPitch", pose.bodyPitch);
        json.addProperty("bodyYaw", pose.bodyYaw);
        json.addProperty("bodyRoll", pose.bodyRoll);
        json.addProperty("headYaw", pose.headYaw);
        json.addProperty("headPitch", pose.headPitch);
        json.addProperty("headRoll", pose.headRoll);
        json.addProperty("leftArmPitch", pose.leftArmPitch);
        json.addProperty("leftArmYaw", pose.leftArmYaw);
        json.addProperty("leftArmRoll", pose.leftArmRoll);
        json.addProperty("rightArmPitch", pose.rightArmPitch);
        json.addProperty("rightArmYaw", pose.rightArmYaw);
        json.addProperty("rightArmRoll", pose.rightArmRoll);
        json.addProperty("leftLegPitch", pose.leftLegPitch);
        json.addProperty("leftLegYaw", pose.leftLegYaw);
        json.addProperty("leftLegRoll", pose.leftLegRoll);
        json.addProperty("rightLegPitch", pose.rightLegPitch);
        json.addProperty("rightLegYaw", pose.rightLegYaw);
        json.addProperty("rightLegRoll", pose.rightLegRoll);

        json.addProperty("bodyOffsetX", pose.bodyOffsetX);
        json.addProperty("bodyOffsetY", pose.bodyOffsetY);
        json.addProperty("headOffsetX", pose.headOffsetX);
        json.addProperty("headOffsetY", pose.headOffsetY);
        json.addProperty("leftArmOffsetX", pose.leftArmOffsetX);
        json.addProperty("leftArmOffsetY", pose.leftArmOffsetY);
        json.addProperty("rightArmOffsetX", pose.rightArmOffsetX);
        json.addProperty("rightArmOffsetY", pose.rightArmOffsetY);
        json.addProperty("leftLegOffsetX", pose.leftLegOffsetX);
        json.addProperty("leftLegOffsetY", pose.leftLegOffsetY);
        json.addProperty("rightLegOffsetX", pose.rightLegOffsetX);
        json.addProperty("rightLegOffsetY", pose.rightLegOffsetY);
        json.addProperty("offsetX", pose.offsetX);
        json.addProperty("offsetY", pose.offsetY);
        json.addProperty("offsetZ", pose.offsetZ);
        return json;
    }

    /**
     * Missing keys take defaults: 1.0 for the seven scale values and 0.0 for every angle and
     * offset. For example, {"headScale": 2} gives headScale 2.0 with everything else at default
     * before clampPose runs. A value getAsFloat cannot convert, such as a string like "abc", an
     * object, or a JSON null, throws; the method then returns null and the caller drops that
     * entry.
     */
    private static PlayerDollPose readPose(JsonObject json) {
        try {
            PlayerDollPose pose = new PlayerDollPose();

            pose.modelScale = getFloat(json, "modelScale", 1.0F);
            pose.bodyScale = getFloat(json, "bodyScale", 1.0F);
            pose.headScale = getFloat(json, "headScale", 1.0F);
            pose.armScale = getFloat(json, "armScale", 1.0F);
            pose.legScale = getFloat(json, "legScale", 1.0F);
            pose.flattenY = getFloat(json, "flattenY", 1.0F);
            pose.widthScale = getFloat(json, "widthScale", 1.0F);

            pose.modelPitch = getFloat(json, "modelPitch", 0.0F);
            pose.modelYaw = getFloat(json, "modelYaw", 0.0F);
            pose.modelRoll = getFloat(json, "modelRoll", 0.0F);
            pose.bodyPitch = getFloat(json, "bodyPitch", 0.0F);
            pose.bodyYaw = getFloat(json, "bodyYaw", 0.0F);
            pose.bodyRoll = getFloat(json, "bodyRoll", 0.0F);
            pose.headYaw = getFloat(json, "headYaw", 0.0F);
            pose.headPitch = getFloat(json, "headPitch", 0.0F);
            pose.headRoll = getFloat(json, "headRoll", 0.0F);
            pose.leftArmPitch = getFloat(json, "leftArmPitch", 0.0F);
            pose.leftArmYaw = getFloat(json, "leftArmYaw", 0.0F);
            pose.leftArmRoll = getFloat(json, "leftArmRoll", 0.0F);
            pose.rightArmPitch = getFloat(json, "rightArmPitch", 0.0F);
            pose.rightArmYaw = getFloat(json, "rightArmYaw", 0.0F);
            pose.rightArmRoll = getFloat(json, "rightArmRoll", 0.0F);
            pose.leftLegPitch = getFloat(json, "leftLegPitch", 0.0F);
            pose.leftLegYaw = getFloat(json, "leftLegYaw", 0.0F);
            pose.leftLegRoll = getFloat(json, "leftLegRoll", 0.0F);
            pose.rightLegPitch = getFloat(json, "rightLegPitch", 0.0F);
            pose.rightLegYaw = getFloat(json, "rightLegYaw", 0.0F);
            pose.rightLegRoll = getFloat(json, "rightLegRoll", 0.0F);

            pose.bodyOffsetX = getFloat(json, "bodyOffsetX", 0.0F);
            pose.bodyOffsetY = getFloat(json, "bodyOffsetY", 0.0F);
            pose.headOffsetX = getFloat(json, "headOffsetX", 0.0F);
            pose.headOffsetY = getFloat(json, "headOffsetY", 0.0F);
            pose.leftArmOffsetX = getFloat(json, "leftArmOffsetX", 0.0F);
            pose.leftArmOffsetY = getFloat(json, "leftArmOffsetY", 0.0F);
            pose.rightArmOffsetX = getFloat(json, "rightArmOffsetX", 0.0F);
            pose.rightArmOffsetY = getFloat(json, "rightArmOffsetY", 0.0F);
            pose.leftLegOffsetX = getFloat(json, "leftLegOffsetX", 0.0F);
            pose.leftLegOffsetY = getFloat(json, "leftLegOffsetY", 0.0F);
            pose.rightLegOffsetX = getFloat(json, "rightLegOffsetX", 0.0F);
            pose.rightLegOffsetY = getFloat(json, "rightLegOffsetY", 0.0F);

            pose.offsetX = getFloat(json, "offsetX", 0.0F);
            pose.offsetY = getFloat(json, "offsetY", 0.0F);
            pose.offsetZ = getFloat(json, "offsetZ", 0.0F);
            // Runs after all fields are set, so values loaded from the file pass through the same
            // limits that clampPose applies elsewhere.
            pose.clampPose();
            return pose;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A key that is present but holds an unconvertible value does not fall back to the default;
     * the exception propagates to readPose instead.
     */
    private static float getFloat(JsonObject json, String key, float fallback) {
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }

    /**
     * Fills a fresh PlayerDollPose through copyFrom, so an entry holds a different instance from
     * the one passed in.
     */
    private static PlayerDollPose copyPose(PlayerDollPose source) {
        PlayerDollPose copy = new PlayerDollPose();
        copy.copyFrom(source);
        return copy;
    }

    /**
     * The pose() accessor returns the stored instance itself, so changing it changes this entry.
     */
    public record PresetEntry(String name, PlayerDollPose pose) {
        /**
         * Normalizes the inputs: a null name becomes "" and any other name is trimmed (" Wave "
         * becomes "Wave"); a null pose becomes a new default PlayerDollPose, and any other pose is
         * copied through copyPose.
         */
        public PresetEntry {
            name = name == null ? "" : name.trim();
            pose = pose == null ? new PlayerDollPose() : copyPose(pose);
        }
    }
}
