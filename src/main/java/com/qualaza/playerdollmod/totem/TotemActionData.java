/*
 * Parses a JSON document of animations and presets into immutable records and samples per-bone
 * rotation tracks at a given time. parse reads an "animations" object, turning each bone's
 * "rotation" array into a Track of keyframes sorted by time, and a "presets" array. If that array
 * yields no usable presets, every animation becomes an enabled preset. Track.sample then
 * interpolates between the two keyframes around the requested time, using the easing named by the
 * later key. Entries with the wrong JSON shape are skipped instead of failing the whole parse.
 */
package com.qualaza.playerdollmod.totem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class TotemActionData {
    private TotemActionData() {
    }

    /**
     * interpolation names the easing for the segment that ends at this key, so the first key's
     * value is never used for easing.
     */
    public record Keyframe(float time, float x, float y, float z, String interpolation) {
    }

    /**
     * sample relies on keys being sorted by ascending time, which parseRotationKeys guarantees.
     */
    public record Track(List<Keyframe> keys) {
        /**
         * Writes three values into out, which must have at least three slots. For example, keys at
         * time 0 (x=0) and 10 (x=90), linear: time 2.5 gives progress 0.25 and x=22.5.
         */
        public void sample(float time, float[] out) {
            if (keys.isEmpty()) {
                out[0] = 0.0F;
                out[1] = 0.0F;
                out[2] = 0.0F;
                return;
            }

            Keyframe first = keys.get(0);
            if (time <= first.time()) {
                copy(first, out);
                return;
            }

            for (int i = 1; i < keys.size(); i++) {
                Keyframe next = keys.get(i);
                // Walks to the first key whose time is at or after the requested time; that key
                // and the one before it bound the segment.
                if (time > next.time()) {
                    continue;
                }

                Keyframe previous = keys.get(i - 1);
                // Keeps the divisor positive even if two keys share a time.
                float delta = Math.max(0.0001F, next.time() - previous.time());
                float progress = (time - previous.time()) / delta;
                // With "step", eased is always 0, so the previous key's values hold for the whole
                // segment, including its end time.
                float eased = ease(progress, next.interpolation());

                out[0] = lerp(previous.x(), next.x(), eased);
                out[1] = lerp(previous.y(), next.y(), eased);
                out[2] = lerp(previous.z(), next.z(), eased);
                return;
            }

            // Past the last key, its values are held.
            copy(keys.get(keys.size() - 1), out);
        }

        private static void copy(Keyframe key, float[] out) {
            out[0] = key.x();
            out[1] = key.y();
            out[2] = key.z();
        }
    }

    public record Animation(String id, boolean loop, float length, Map<String, Track> bones) {
    }

    public record Preset(String id, String name, String animation, boolean enabled) {
    }

    public record ActionSet(List<Animation> animations, List<Preset> presets) {
        /**
         * Linear search that returns the first animation with an equal id, or null when none
         * matches.
         */
        @Nullable
        public Animation animation(String id) {
            for (Animation animation : animations) {
                if (animation.id().equals(id)) {
                    return animation;
                }
            }

            return null;
        }
    }

    public static ActionSet parse(Reader reader) {
        // A root that is not a JSON object makes Gson's getAsJsonObject throw
        // IllegalStateException.
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        List<Animation> animations = new ArrayList<>();

        if (root.has("animations") && root.get("animations").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("animations").entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }

                animations.add(parseAnimation(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
        }

        List<Preset> presets = new ArrayList<>();
        if (root.has("presets") && root.get("presets").isJsonArray()) {
            JsonArray array = root.getAsJsonArray("presets");

            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    continue;
                }

                JsonObject value = element.getAsJsonObject();
                // Presets with a missing or blank id are dropped; name and animation default to
                // that id.
                String id = stringOr(value, "id", "");
                if (id.isBlank()) {
                    continue;
                }

                // enabled defaults to true when absent; the animation id is not checked against
                // the parsed animations, so animation(id) can return null for it.
                presets.add(new Preset(
                        id,
                        stringOr(value, "name", id),
                        stringOr(value, "animation", id),
                        !value.has("enabled") || value.get("enabled").getAsBoolean()
                ));
            }
        }

        // Without explicit presets, every animation becomes an enabled preset
        if (presets.isEmpty()) {
            // This fallback also runs when a presets array exists but every entry in it was
            // dropped.
            for (Animation animation : animations) {
                presets.add(new Preset(animation.id(), animation.id(), animation.id(), true));
            }
        }

        return new ActionSet(List.copyOf(animations), List.copyOf(presets));
    }

    private static Animation parseAnimation(String id, JsonObject value) {
        // loop defaults to true; length is raised to at least 1, so 0.5 becomes 1, and a missing
        // length is 1.
        boolean loop = !value.has("loop") || value.get("loop").getAsBoolean();
        float length = value.has("length") ? Math.max(1.0F, value.get("length").getAsFloat()) : 1.0F;
        Map<String, Track> bones = new LinkedHashMap<>();

        if (value.has("bones") && value.get("bones").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject("bones").entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }

                JsonObject bone = entry.getValue().getAsJsonObject();
                // Bones without a rotation array get no Track at all.
                if (bone.has("rotation") && bone.get("rotation").isJsonArray()) {
                    bones.put(entry.getKey(), new Track(parseRotationKeys(bone.getAsJsonArray("rotation"))));
                }
            }
        }

        // Map.copyOf gives an unmodifiable map looked up by bone name; its iteration order is
        // unspecified.
        return new Animation(id, loop, length, Map.copyOf(bones));
    }

    private static List<Keyframe> parseRotationKeys(JsonArray array) {
        List<Keyframe> keys = new ArrayList<>();

        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject key = element.getAsJsonObject();
            if (!key.has("value") || !key.get("value").isJsonArray()) {
                continue;
            }

            JsonArray value = key.getAsJsonArray("value");
            // Values with fewer than three components are skipped, and any extra components are
            // ignored.
            if (value.size() < 3) {
                continue;
            }

            // A key without a time is placed at time 0.
            keys.add(new Keyframe(
                    floatOr(key, "time", 0.0F),
                    value.get(0).getAsFloat(),
                    value.get(1).getAsFloat(),
                    value.get(2).getAsFloat(),
                    stringOr(key, "interpolation", "linear")
            ));
        }

        // List.sort is stable, so keys with equal times keep their file order.
        keys.sort(Comparator.comparingDouble(Keyframe::time));
        return List.copyOf(keys);
    }

    private static float ease(float value, String interpolation) {
        // Progress is clamped to 0..1 before easing.
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return switch (interpolation) {
            case "step" -> 0.0F;
            // Smoothstep: progress 0.25 gives 0.0625 * 2.5 = 0.15625.
            case "smooth" -> clamped * clamped * (3.0F - 2.0F * clamped);
            // Any unrecognized name, including "linear", eases linearly.
            default -> clamped;
        };
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    private static String stringOr(JsonObject value, String key, String fallback) {
        // A missing key, a JSON null, an object or an array all return the fallback.
        return value.has(key) && value.get(key).isJsonPrimitive() ? value.get(key).getAsString() : fallback;
    }

    private static float floatOr(JsonObject value, String key, float fallback) {
        // Only missing or non-primitive values fall back; a non-numeric string primitive still
        // reaches getAsFloat.
        return value.has(key) && value.get(key).isJsonPrimitive() ? value.get(key).getAsFloat() : fallback;
    }
}
