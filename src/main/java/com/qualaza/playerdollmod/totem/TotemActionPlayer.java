/*
 * Plays JSON-defined keyframe animations on a humanoid model by adding sampled per-bone rotations
 * onto its six limb parts. The action set is loaded lazily from a bundled resource on first use
 * and cached. Each phase key and animation pair keeps its own timeline, advanced by real elapsed
 * time and scaled by a per-preset speed. Presets can be switched off at runtime, and speeds can be
 * written to and read from a JSON object. A resource reload drops the cached set, the failure flag
 * and every timeline, but keeps the speeds and the disabled ids.
 */
package com.qualaza.playerdollmod.totem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class TotemActionPlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String BLINK_SPEED_KEY = "blink";
    public static final float MIN_SPEED = 0.25F;
    public static final float MAX_SPEED = 3.0F;

    private static final class_2960 ACTION_FILE = class_2960.method_60655(
            "playerdollmod", "totem/actions.json"
    );

    /**
     * Converts wall-clock milliseconds into ticks; 50 ms is one tick.
     */
    private static final float MILLIS_PER_TICK = 50.0F;
    /**
     * An id in this set overrides both the preset's own enabled flag and any explicit id list.
     */
    private static final Set<String> DISABLED_PRESETS = ConcurrentHashMap.newKeySet();
    /**
     * Start offset per timeline key, so different keys begin the same animation at different
     * points.
     */
    private static final Map<String, Integer> PHASE_OFFSETS = new ConcurrentHashMap<>();
    private static final Map<String, Float> SPEEDS = new ConcurrentHashMap<>();
    private static final Map<String, Double> ELAPSED_TICKS = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_TICK_AT_MS = new ConcurrentHashMap<>();
    @Nullable
    private static TotemActionData.ActionSet actionSet;
    /**
     * Set after a missing or unparsable file, so the load is not retried until onResourceReload.
     */
    private static boolean loadFailed;

    private TotemActionPlayer() {
    }

    public static void applyTo(class_591<class_1309> model, String phaseKey) {
        applyTo(model, phaseKey, null);
    }

    /**
     * With a null presetIds, each preset's own enabled flag decides. Otherwise only the listed ids
     * play. Angles are added with +=, so presets driving the same bone sum their rotations.
     */
    public static void applyTo(class_591<class_1309> model, String phaseKey, @Nullable Collection<String> presetIds) {
        TotemActionData.ActionSet set = actionSet();
        if (set == null) {
            return;
        }

        // Reused buffer that each track's sample fills with x, y and z rotations in degrees.
        float[] values = new float[3];
        for (TotemActionData.Preset preset : set.presets()) {
            if (!isEnabled(preset, presetIds)) {
                continue;
            }
            TotemActionData.Animation animation = set.animation(preset.animation());
            if (animation == null || animation.bones().isEmpty()) {
                continue;
            }

            float time = animationTime(animation, phaseKey, speed(preset.id()));
            for (Map.Entry<String, TotemActionData.Track> entry : animation.bones().entrySet()) {
                class_630 part = partOf(model, entry.getKey());
                if (part == null) {
                    continue;
                }
                entry.getValue().sample(time, values);
                part.field_3654 += (float) Math.toRadians(values[0]);
                part.field_3675 += (float) Math.toRadians(values[1]);
                part.field_3674 += (float) Math.toRadians(values[2]);
            }
        }
    }

    public static List<TotemActionData.Preset> presets() {
        TotemActionData.ActionSet set = actionSet();
        return set == null ? List.of() : set.presets();
    }

    public static boolean isEnabled(TotemActionData.Preset preset) {
        return preset.enabled() && !DISABLED_PRESETS.contains(preset.id());
    }

    private static boolean isEnabled(TotemActionData.Preset preset, @Nullable Collection<String> presetIds) {
        if (DISABLED_PRESETS.contains(preset.id())) {
            return false;
        }
        return presetIds == null ? preset.enabled() : presetIds.contains(preset.id());
    }

    public static void setEnabled(String id, boolean enabled) {
        if (enabled) {
            DISABLED_PRESETS.remove(id);
        } else {
            DISABLED_PRESETS.add(id);
        }
    }

    public static void onResourceReload() {
        // Both fields are plain statics. They are written here and in actionSet() without
        // synchronisation, unlike the concurrent maps.
        actionSet = null;
        loadFailed = false;
        PHASE_OFFSETS.clear();
        ELAPSED_TICKS.clear();
        LAST_TICK_AT_MS.clear();
    }

    private static float animationTime(TotemActionData.Animation animation, String phaseKey, float speed) {
        // Keeps the length at least 1, so floorMod and % never divide by zero.
        float length = Math.max(1.0F, animation.length());
        String timelineKey = phaseKey + "#" + animation.id();
        long now = class_156.method_658();
        // put both records the new timestamp and returns the old one. A null result marks the
        // first call for this key.
        Long previousTime = LAST_TICK_AT_MS.put(timelineKey, now);
        // On first use, elapsed is seeded with floorMod(hash, length). That call adds no delta
        // because there is no previous time.
        double elapsed = ELAPSED_TICKS.computeIfAbsent(timelineKey, key -> {
            int offset = PHASE_OFFSETS.computeIfAbsent(
                    key,
                    ignored -> Math.floorMod(key.hashCode(), (int) length)
            );
            return (double) offset;
        });
        if (previousTime != null) {
            // The gap is capped at 4 ticks. For example, 120 ms at speed 2 adds 2.4 × 2 = 4.8
            // ticks, while a 700 ms stall adds only 4 × 2 = 8.
            double deltaTicks = Math.min(4.0D, Math.max(0L, now - previousTime) / (double) MILLIS_PER_TICK);
            elapsed += deltaTicks * speed;
            ELAPSED_TICKS.put(timelineKey, elapsed);
        }

        if (!animation.loop()) {
            // A non-looping animation holds its final time once it reaches the end.
            return (float) Math.min(elapsed, length);
        }
        // Looping wraps the time. For example, an elapsed of 45.5 with a length of 40 samples at
        // 5.5.
        return (float) (elapsed % length);
    }

    public static float speed(String id) {
        return SPEEDS.getOrDefault(id, 1.0F);
    }

    public static void setSpeed(String id, float speed) {
        // Stored speeds are bounded to MIN_SPEED..MAX_SPEED. Unknown ids read back as 1.0.
        SPEEDS.put(id, class_3532.method_15363(speed, MIN_SPEED, MAX_SPEED));
    }

    public static void writeSpeeds(JsonObject root) {
        JsonObject table = new JsonObject();
        for (Map.Entry<String, Float> entry : SPEEDS.entrySet()) {
            table.addProperty(entry.getKey(), entry.getValue());
        }
        root.add("actionSpeeds", table);
    }

    public static void readSpeeds(JsonObject root) {
        // Clearing first means ids absent from root fall back to 1.0. Entries go through setSpeed,
        // so loaded values are bounded too.
        SPEEDS.clear();
        if (!root.has("actionSpeeds") || !root.get("actionSpeeds").isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("actionSpeeds").entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                setSpeed(entry.getKey(), entry.getValue().getAsFloat());
            }
        }
    }

    @Nullable
    private static class_630 partOf(class_591<class_1309> model, String boneId) {
        // Bone names outside these six return null, and applyTo skips them.
        return switch (boneId) {
            case "body" -> model.field_3391;
            case "head" -> model.field_3398;
            case "left_arm" -> model.field_27433;
            case "right_arm" -> model.field_3401;
            case "left_leg" -> model.field_3397;
            case "right_leg" -> model.field_3392;
            default -> null;
        };
    }

    @Nullable
    private static TotemActionData.ActionSet actionSet() {
        if (actionSet != null) {
            return actionSet;
        }
        if (loadFailed) {
            return null;
        }

        class_310 minecraft = class_310.method_1551();
        // Without a client instance, null is returned without setting loadFailed, so a later call
        // tries again.
        if (minecraft == null) {
            return null;
        }
        Optional<class_3298> resource = minecraft.method_1478().method_14486(ACTION_FILE);
        if (resource.isEmpty()) {
            LOGGER.warn("找不到玩偶动作文件: {}", ACTION_FILE);
            loadFailed = true;
            return null;
        }

        // The reader is closed by try-with-resources. Any parse exception is logged and blocks
        // further attempts until reload.
        try (Reader reader = new InputStreamReader(resource.get().method_14482(), StandardCharsets.UTF_8)) {
            actionSet = TotemActionData.parse(reader);
            return actionSet;
        } catch (Exception error) {
            LOGGER.warn("解析玩偶动作文件失败: {}", ACTION_FILE, error);
            loadFailed = true;
            return null;
        }
    }
}
