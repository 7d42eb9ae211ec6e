package com.qualaza.playerdollmod.totem;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Randomized eye-blink overlay. Blinked copies of a loaded 64x64 skin are generated per closure
 * level by covering the detected eye rows with a lid colour, then registered and cached.
 */
public final class TotemBlink {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Random RANDOM = new Random();
    /** Randomized gaps (ms) between blink cycles. */
    private static final long INTERVAL_MIN_MS = 2600L;
    private static final long INTERVAL_MAX_MS = 5600L;
    /** Per-step durations of a blink; the fully closed step lasts longest. */
    private static final long[] STEP_MS = {45, 45, 60, 45, 45};
    /**
     * These are the levels shown during each step. At speed 1 the cycle runs 1, 2, 3, 2, 1 over
     * 0-45, 45-90, 90-150, 150-195 and 195-240 ms.
     */
    private static final int[] STEP_LEVEL = {1, 2, 3, 2, 1};
    /** Chance that a blink is followed by a second one after a short gap. */
    private static final float DOUBLE_BLINK_CHANCE = 0.20F;
    private static final long DOUBLE_BLINK_GAP_MS = 200L;

    /*
     * Eye area on the front of the head: columns 9..14, two rows whose top row is picked from
     * the candidates 11..13.
     */
    private static final int FACE_LEFT = 8;
    private static final int FACE_TOP = 8;
    private static final int FACE_SIZE = 8;
    private static final int EYE_LEFT = 9, EYE_RIGHT = 15;
    private static final int[] EYE_ROW_CANDIDATES = {11, 12, 13};
    private static final int PREFERRED_EYE_ROW = 12;
    private static final int MIN_EYE_FEATURES = 4;
    private static final float FEATURE_LUMA_RATIO = 0.60F;
    private static final int FEATURE_SATURATION_MARGIN = 40;
    private static final float LID_BLEND = 0.55F;

    /*
     * How far the upper and lower eye rows are covered by the lid, indexed by blink level.
     */
    private static final float[] UPPER_COVER = {0.0F, 0.55F, 1.0F, 1.0F};
    /**
     * Level 1 half-covers the upper row only, and level 3 covers it fully and the lower row by
     * 85%. Index 0 is never read, since level 0 gets no texture.
     */
    private static final float[] LOWER_COVER = {0.0F, 0.0F, 0.55F, 0.85F};

    private record BlinkKey(class_2960 base, int level) {
    }

    private record FaceEyes(int skinTone, int topRow) {
    }

    private static final Map<BlinkKey, class_2960> BLINK_TEXTURES = new ConcurrentHashMap<>();
    private static final Set<class_2960> FAILED_TEXTURES = ConcurrentHashMap.newKeySet();
    /**
     * This is one shared schedule for every doll, and it advances only when blinkLevel is called.
     */
    private static long nextBlinkAtMs = -1L;
    private static long blinkStartedAtMs = -1L;
    private static boolean doubleBlinkPending;

    private TotemBlink() {
    }

    /** Returns current eye-closure level, 0 when fully open. */
    public static int blinkLevel() {
        long now = class_156.method_658();
        // The blink speed lives in the action player's speed table under its own key, so it is
        // clamped like the others and defaults to 1.
        float speed = TotemActionPlayer.speed(TotemActionPlayer.BLINK_SPEED_KEY);
        if (blinkStartedAtMs < 0L) {
            if (nextBlinkAtMs < 0L) {
                // 首次眨眼不立刻发生，先等待一个普通眨眼间隔。
                nextBlinkAtMs = now + randomInterval(speed);
                return 0;
            }
            if (now < nextBlinkAtMs) {
                return 0;
            }
            blinkStartedAtMs = now;
        }

        // Step boundaries are recomputed on each call from the current speed, so changing it
        // mid-blink can shorten or lengthen the running step.
        long elapsed = now - blinkStartedAtMs;
        long acc = 0;
        for (int i = 0; i < STEP_MS.length; i++) {
            acc += scaled(STEP_MS[i], speed);
            if (elapsed < acc) {
                return STEP_LEVEL[i];
            }
        }
        // Cycle finished; schedule the next randomized blink.
        blinkStartedAtMs = -1L;
        if (doubleBlinkPending) {
            // The first blink of a double blink just ended; start the second after a short gap.
            doubleBlinkPending = false;
            nextBlinkAtMs = now + scaled(DOUBLE_BLINK_GAP_MS, speed);
        } else {
            // The roll applies to the next blink: if it hits, that blink is followed by a second
            // one after the short gap.
            doubleBlinkPending = RANDOM.nextFloat() < DOUBLE_BLINK_CHANCE;
            nextBlinkAtMs = now + randomInterval(speed);
        }
        return 0;
    }

    /** Scales a blink phase duration by the configured speed (faster = shorter phases). */
    private static long scaled(long baseMs, float speed) {
        // Speed is floored at 0.01 and the result at 10 ms, so 45 ms becomes 15 at speed 3 and 180
        // at speed 0.25.
        return Math.max(10L, Math.round(baseMs / Math.max(0.01F, speed)));
    }

    /** The blinked texture at the given level (1..3). Returns null on failure. */
    @Nullable
    public static class_2960 blinkTexture(class_2960 base, int level) {
        if (base == null || level <= 0) {
            return null;
        }
        // Only eye-detection failures are remembered. An unreadable skin or a failed registration
        // is retried on the next call, for instance once the skin has loaded.
        if (FAILED_TEXTURES.contains(base)) {
            return null;
        }
        BlinkKey key = new BlinkKey(base, level);
        class_2960 cached = BLINK_TEXTURES.get(key);
        if (cached != null) {
            return cached;
        }
        class_2960 blink = createBlinkTexture(base, level);
        if (blink == null) {
            return null;
        }
        BLINK_TEXTURES.put(key, blink);
        return blink;
    }

    @Nullable
    private static class_2960 createBlinkTexture(class_2960 base, int level) {
        class_1011 source = readableSkin(base);
        if (source == null) {
            return null;
        }
        class_1011 image = createBlinkImage(source, level);
        if (image == null) {
            FAILED_TEXTURES.add(base);
            return null;
        }
        return register(base, "_blink" + level, image);
    }

    /** Returns the pixels of the loaded skin if it is a 64x64 dynamic texture. */
    @Nullable
    private static class_1011 readableSkin(class_2960 base) {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return null;
        }
        class_1044 texture = mc.method_1531().method_4619(base);
        // Non-dynamic textures, images without pixels, and other sizes such as 64x32 are skipped.
        if (!(texture instanceof class_1043 dynamic) || dynamic.method_4525() == null) {
            return null;
        }
        class_1011 source = dynamic.method_4525();
        if (source.method_4307() != 64 || source.method_4323() != 64) {
            return null;
        }
        return source;
    }

    @Nullable
    private static class_2960 register(class_2960 base, String suffix, class_1011 image) {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            image.close();
            return null;
        }
        // The new texture owns the image on success, and every failure path closes it here.
        try {
            // The id keeps the namespace, strips .png from the path and then appends the suffix:
            // skins/a.png at level 2 becomes skins/a_blink2.png.
            class_2960 id = class_2960.method_60655(
                    base.method_12836(), stripPng(base.method_12832()) + suffix + ".png");
            mc.method_1531().method_4616(id, new class_1043(image));
            return id;
        } catch (RuntimeException error) {
            image.close();
            LOGGER.warn("生成图腾脸部贴图失败: {}", base, error);
            return null;
        }
    }

    /** Clears cached blink textures (and the failure set) when resources reload. */
    public static void onResourceReload() {
        BLINK_TEXTURES.clear();
        FAILED_TEXTURES.clear();
    }

    @Nullable
    private static class_1011 createBlinkImage(class_1011 source, int level) {
        FaceEyes eyes = locateEyes(source);
        if (eyes == null) {
            return null;
        }
        int skinTone = eyes.skinTone();
        int eyeTopRow = eyes.topRow();
        // Work on a copy, because the source still belongs to the loaded skin.
        class_1011 image = new class_1011(source.method_4307(), source.method_4323(), true);
        image.method_4317(source);
        // Levels above 3 reuse the level-3 coverage.
        float upper = UPPER_COVER[Math.min(level, UPPER_COVER.length - 1)];
        float lower = LOWER_COVER[Math.min(level, LOWER_COVER.length - 1)];
        for (int x = EYE_LEFT; x < EYE_RIGHT; x++) {
            int upperColor = image.method_4315(x, eyeTopRow);
            int lowerColor = image.method_4315(x, eyeTopRow + 1);
            // Only columns with an eye feature in either row get a lid, so the skin between the
            // eyes stays untouched.
            if (isFeature(upperColor, skinTone) || isFeature(lowerColor, skinTone)) {
                // Lid colour: the pixel above the eye blended toward the skin tone.
                int lid = lidColor(image, x, eyeTopRow, skinTone);
                image.method_4305(x, eyeTopRow, cover(upperColor, lid, upper));
                image.method_4305(x, eyeTopRow + 1, cover(lowerColor, lid, lower));
            }
        }
        return image;
    }

    @Nullable
    private static FaceEyes locateEyes(class_1011 image) {
        int skinTone = faceTone(image);
        int topRow = detectEyeTopRow(image, skinTone);
        return topRow < 0 ? null : new FaceEyes(skinTone, topRow);
    }

    private static int detectEyeTopRow(class_1011 image, int skinTone) {
        // Candidates are ordered by score, highest first. The preferred row gets a one-point
        // bonus, and other ties keep candidate order.
        int[] rows = EYE_ROW_CANDIDATES.clone();
        for (int i = 0; i < rows.length; i++) {
            int best = i;
            for (int j = i + 1; j < rows.length; j++) {
                if (eyeRowScore(image, skinTone, rows[j]) > eyeRowScore(image, skinTone, rows[best])) {
                    best = j;
                }
            }
            int tmp = rows[i];
            rows[i] = rows[best];
            rows[best] = tmp;
        }
        // The first row with at least 4 of its 12 pixels marked as features and at least one
        // non-dark column wins. A solid dark band across both rows is rejected.
        for (int row : rows) {
            if (countEyeFeatures(image, skinTone, row) >= MIN_EYE_FEATURES
                    && hasEyeGap(image, skinTone, row)) {
                return row;
            }
        }
        return -1;
    }

    private static int eyeRowScore(class_1011 image, int skinTone, int topRow) {
        return countEyeFeatures(image, skinTone, topRow) + (topRow == PREFERRED_EYE_ROW ? 1 : 0);
    }

    private static boolean hasEyeGap(class_1011 image, int skinTone, int topRow) {
        for (int x = EYE_LEFT; x < EYE_RIGHT; x++) {
            if (!isDark(image.method_4315(x, topRow), skinTone)
                    && !isDark(image.method_4315(x, topRow + 1), skinTone)) {
                return true;
            }
        }
        return false;
    }

    private static int countEyeFeatures(class_1011 image, int skinTone, int topRow) {
        int count = 0;
        for (int x = EYE_LEFT; x < EYE_RIGHT; x++) {
            if (isFeature(image.method_4315(x, topRow), skinTone)) {
                count++;
            }
            if (isFeature(image.method_4315(x, topRow + 1), skinTone)) {
                count++;
            }
        }
        return count;
    }

    private static int lidColor(class_1011 image, int x, int eyeTopRow, int skinTone) {
        int above = image.method_4315(x, eyeTopRow - 1);
        // A transparent pixel above the eye gives the plain skin tone; otherwise the lid moves 55%
        // toward it. The row above is at least row 10, which is still on the face.
        if (((above >>> 24) & 0xFF) == 0) {
            return skinTone;
        }
        return mix(above, skinTone, LID_BLEND);
    }

    /**
     * Returns the skin tone of the face: the average of the brightest quarter of its opaque pixels
     * by luminance, or -1 when the face has no opaque pixel.
     */
    private static int faceTone(class_1011 skin) {
        int[] colors = new int[FACE_SIZE * FACE_SIZE];
        int count = 0;
        for (int y = FACE_TOP; y < FACE_TOP + FACE_SIZE; y++) {
            for (int x = FACE_LEFT; x < FACE_LEFT + FACE_SIZE; x++) {
                int color = skin.method_4315(x, y);
                if (((color >>> 24) & 0xFF) != 0) {
                    colors[count++] = color;
                }
            }
        }
        if (count == 0) {
            return -1;
        }
        for (int i = 1; i < count; i++) {
            int color = colors[i];
            int colorLuma = luma(color);
            int hole = i - 1;
            while (hole >= 0 && luma(colors[hole]) > colorLuma) {
                colors[hole + 1] = colors[hole];
                hole--;
            }
            colors[hole + 1] = color;
        }
        // This takes the brightest quarter, with at least one pixel. With 64 opaque pixels the top
        // 16 are averaged; with 3, only the brightest is used.
        int from = count - Math.max(1, count / 4);
        long red = 0, green = 0, blue = 0;
        for (int i = from; i < count; i++) {
            red += (colors[i] >> 16) & 0xFF;
            green += (colors[i] >> 8) & 0xFF;
            blue += colors[i] & 0xFF;
        }
        int sampled = count - from;
        return opaque((int) (red / sampled), (int) (green / sampled), (int) (blue / sampled));
    }

    private static boolean isFeature(int color, int skinTone) {
        // Coloured irises count as features too, when their saturation is more than 40 above the
        // skin's.
        return isDark(color, skinTone)
                || saturation(color) > saturation(skinTone) + FEATURE_SATURATION_MARGIN;
    }

    /**
     * Transparent pixels and pixels clearly darker than the skin tone count as dark.
     */
    private static boolean isDark(int color, int skinTone) {
        if (((color >>> 24) & 0xFF) == 0) {
            return true;
        }
        // With a skin luma of 200, anything below 120 counts as dark.
        return luma(color) < luma(skinTone) * FEATURE_LUMA_RATIO;
    }

    /** Blends a pixel toward the lid color by the cover amount. */
    private static int cover(int original, int lid, float amount) {
        // The endpoints bypass mix, so an amount of 0 leaves even a transparent pixel unchanged.
        if (amount <= 0.0F) {
            return original;
        }
        if (amount >= 1.0F) {
            return lid;
        }
        return mix(original, lid, amount);
    }

    /** Linearly blends {@code from} toward {@code to}; {@code alpha} 0 keeps from, 1 uses to. */
    private static int mix(int from, int to, float alpha) {
        // Channels are truncated and alpha is dropped, so the result is always opaque.
        int r = (int) (((from >> 16) & 0xFF) * (1.0F - alpha) + ((to >> 16) & 0xFF) * alpha);
        int g = (int) (((from >> 8) & 0xFF) * (1.0F - alpha) + ((to >> 8) & 0xFF) * alpha);
        int b = (int) ((from & 0xFF) * (1.0F - alpha) + (to & 0xFF) * alpha);
        return opaque(r, g, b);
    }

    private static int luma(int argb) {
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        return (red * 299 + green * 587 + blue * 114) / 1000;
    }

    private static int saturation(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        return Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
    }

    private static int opaque(int red, int green, int blue) {
        return 0xFF000000 | (clampChannel(red) << 16) | (clampChannel(green) << 8) | clampChannel(blue);
    }

    private static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** Random delay to the next blink, scaled by the blink speed factor. */
    private static long randomInterval(float speed) {
        // The interval falls between 2600 and 5600 ms, excluding the upper bound, and is then
        // divided by speed: about 1300..2800 ms at speed 2.
        long base = INTERVAL_MIN_MS + (long) (RANDOM.nextDouble() * (INTERVAL_MAX_MS - INTERVAL_MIN_MS));
        return scaled(base, speed);
    }

    private static String stripPng(String path) {
        // This keeps the extension from doubling when the suffix and .png are appended.
        return path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
    }
}
