/*
 * Builds a wrapping row of on/off chips for blink plus every preset from
 * TotemActionPlayer.presets(), and reads or derives TotemSkin.Actions values without changing the
 * one passed in. A caller lays out boxes with layout and reserves space with height. On a click it
 * passes the boxes to hit and the returned id to toggle, which gives a new Actions; the same boxes
 * go to render each frame. entries and presetIds each query presets() again, so chip order and the
 * set of ids follow whatever that list returns at call time.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.totem.TotemActionData;
import com.qualaza.playerdollmod.totem.TotemActionPlayer;
import com.qualaza.playerdollmod.totem.TotemSkin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * 自定义图腾的"保留动作"多选控件。
 *
 * <p>每个 {@link Entry} 是一个可切换的标签块 (开 / 关), 点击翻转 (blink 归 {@code actions.blink},
 * 预设归白名单)。预设 action 动态取自 {@link TotemActionPlayer#presets()}。
 *
 * <p>布局 {@link #layout} 是纯计算 (无状态), toggle 的纯函数 (isOn/toggle/hit) 不依赖视觉 —
 * 三者都可单测; render 只是消费它们。
 */
final class TotemActionPicker {

    // ── 视觉常量 ───────────────────────────────
    private static final int HEIGHT = 16;
    private static final int GAP = 4;
    private static final int PADDING = 6;
    private static final int RADIUS = 5;
    private static final int COLOR_ACCENT = 0xFFF7C35A;
    private static final int COLOR_ON_FILL = 0xFF3A2F14;
    private static final int COLOR_OFF_BORDER = 0xFF4A5563;
    private static final int COLOR_OFF_FILL = 0xFF161C24;
    private static final int COLOR_OFF_TEXT = 0xFF8FA0B0;
    private static final int COLOR_HOVER_TEXT = 0xFFFFFFFF;
    private static final int COLOR_HOVER_BORDER = 0xFFC3D1DE;

    /**
     * id is the key that isOn and toggle check; label is only displayed.
     */
    record Entry(String id, class_2561 label) {
    }

    /** 一个标签块的已命名区域 (layout 产物)。 */
    record Box(Entry entry, int left, int top, int right, int bottom) {
        /**
         * Bounds are half-open, so two chips that touch never both claim the same pixel.
         */
        boolean isInside(double mouseX, double mouseY) {
            return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
        }
    }

    private TotemActionPicker() {
    }

    /** blink 全局动作 + 各预设, 固定顺序。 */
    static List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        // blink always comes first, followed by the presets in list order.
        entries.add(new Entry("blink", label("blink", "blink")));
        for (TotemActionData.Preset preset : TotemActionPlayer.presets()) {
            entries.add(new Entry(preset.id(), label(preset.id(), preset.name())));
        }
        return entries;
    }

    /** 优先翻译键, 缺失时退到 id / 预设名兜底 (不显示 raw key)。 */
    private static class_2561 label(String id, String fallback) {
        String key = "playerdollmod.totem.action." + id;
        class_2561 translated = class_2561.method_43471(key);
        // A translatable text whose resolved string equals its key has no translation, so the
        // literal fallback is shown instead.
        return translated.getString().equals(key) ? class_2561.method_43470(fallback) : translated;
    }

    /**
     * 自左向右排标签块, 超出 {@code maxWidth} 换行 (左对齐)。
     */
    static List<Box> layout(class_327 font, int left, int top, int maxWidth) {
        List<Box> boxes = new ArrayList<>();
        int cx = left;
        int cy = top;
        for (Entry entry : entries()) {
            // Chip width is the label width plus 6 pixels of padding on each side.
            int width = font.method_27525(entry.label()) + PADDING * 2;
            // Wrapping requires cx > left, so a chip wider than maxWidth takes a row of its own
            // instead of leaving an empty row above it. Example with maxWidth 100 and 40-wide
            // chips: chips start at 0 and 44, and the third would end at 128, so it moves down 20
            // pixels to a new row.
            if (cx > left && cx + width > left + maxWidth) {
                cx = left;
                cy += HEIGHT + GAP;
            }
            boxes.add(new Box(entry, cx, cy, cx + width, cy + HEIGHT));
            cx += width + GAP;
        }
        return boxes;
    }

    /** 整体高度 (单行 = HEIGHT; 换行后含行距)。 */
    static int height(List<Box> boxes) {
        if (boxes.isEmpty()) {
            return HEIGHT;
        }
        // The first box has the smallest top because layout only moves downward, so the height is
        // the lowest bottom minus that top; two rows give 20 + 16 = 36.
        int top = boxes.get(0).top();
        int bottom = boxes.get(0).bottom();
        for (Box box : boxes) {
            bottom = Math.max(bottom, box.bottom());
        }
        return bottom - top;
    }

    /** 该动作当前是否开启 (纯): blink 看 blink 字段; 预设看 enabled (null = 全开)。 */
    static boolean isOn(TotemSkin.Actions actions, String actionId) {
        if ("blink".equals(actionId)) {
            return actions.blink();
        }
        List<String> enabled = actions.enabled();
        // A null whitelist means every preset is on, while an empty list means none.
        return enabled == null || enabled.contains(actionId);
    }

    /**
     * 翻转一个动作 (纯, 返回新 {@link TotemSkin.Actions} 不改入参)。
     *
     * <p>blink → 翻 {@code blink}。预设 (白名单语义): {@code enabled == null} 视为"全开", 翻转即
     * 先落出全预设列表再移除该项; 否则在 {@code enabled} 中加/减该 id。
     */
    static TotemSkin.Actions toggle(TotemSkin.Actions actions, String actionId) {
        if ("blink".equals(actionId)) {
            // blink flips its own field and leaves the whitelist as it is, including null.
            return new TotemSkin.Actions(actions.enabled(), !actions.blink());
        }
        // A null whitelist is first expanded to all preset ids so that removing one yields an
        // explicit list; with presets a, b and c, toggling b gives [a, c].
        List<String> current = actions.enabled() == null
                ? new ArrayList<>(presetIds())
                : new ArrayList<>(actions.enabled());
        // remove reports whether the id was present, so one call decides between turning off and
        // turning on. A re-added id goes to the end, which isOn ignores because it only tests
        // membership.
        if (!current.remove(actionId)) {
            current.add(actionId);
        }
        // The stored list is an unmodifiable copy, and once expanded it stays a list even if every
        // preset is turned back on.
        return new TotemSkin.Actions(List.copyOf(current), actions.blink());
    }

    /** 鼠标点中的标签块 id (未命中 → null)。 */
    @Nullable
    static String hit(List<Box> boxes, double mouseX, double mouseY) {
        // Boxes are tested in list order and the first match wins; layout never overlaps chips.
        for (Box box : boxes) {
            if (box.isInside(mouseX, mouseY)) {
                return box.entry().id();
            }
        }
        return null;
    }

    /** 全局预设 id 列表 (toggle 的 null-enabled 初始状态用)。 */
    private static List<String> presetIds() {
        List<String> ids = new ArrayList<>();
        for (TotemActionData.Preset preset : TotemActionPlayer.presets()) {
            ids.add(preset.id());
        }
        return ids;
    }

    // ── render ──────────────────────────────────────────────────────────────

    static void render(class_332 context, class_327 font, List<Box> boxes,
                       TotemSkin.Actions actions, int mouseX, int mouseY) {
        for (Box box : boxes) {
            boolean on = isOn(actions, box.entry().id());
            boolean hover = box.isInside(mouseX, mouseY);
            // For border and fill, the on state ranks above hover, while the text takes the hover
            // color whenever hovered, on or not.
            int border = on ? COLOR_ACCENT : (hover ? COLOR_HOVER_BORDER : COLOR_OFF_BORDER);
            int fill = on ? COLOR_ON_FILL : COLOR_OFF_FILL;
            int textColor = hover ? COLOR_HOVER_TEXT : (on ? COLOR_ACCENT : COLOR_OFF_TEXT);
            TotemGuiUtil.drawRoundedPanel(context, box.left(), box.top(), box.right(), box.bottom(),
                    RADIUS, 1, border, fill);
            // The label is centered horizontally; vertically it sits at top + (16-8)/2 + 1 = top +
            // 5.
            context.method_27534(font, box.entry().label(),
                    (box.left() + box.right()) / 2, box.top() + (HEIGHT - 8) / 2 + 1, textColor);
        }
    }
}
