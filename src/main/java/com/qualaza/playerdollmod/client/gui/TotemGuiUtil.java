/*
 * Draws rounded shapes from plain rectangle fills. fillCircle stacks one-pixel rows,
 * fillRoundedRect joins two crossing rectangles with four corner circles, and drawRoundedPanel
 * paints a border shape with an inset fill on top. drawActionButton picks colors from its state
 * flags, draws such a panel and centers a label that fitText shortens to the button width. Right
 * and bottom edges are exclusive throughout, matching isInside.
 */
package com.qualaza.playerdollmod.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public final class TotemGuiUtil {

    private static final int BUTTON_BORDER = 0xFF6E7C8A;
    private static final int BUTTON_BORDER_HOVER = 0xFFC3D1DE;
    private static final int BUTTON_FILL = 0xFF1B222B;
    private static final int BUTTON_FILL_HOVER = 0xFF2A3441;
    private static final int BUTTON_FILL_PRESSED = 0xFF3B4757;
    private static final int BUTTON_TEXT = 0xFFC6D2DE;

    private TotemGuiUtil() {
    }

    public static void fillCircle(class_332 context, int centerX, int centerY, int radius, int color) {
        if (radius <= 0) {
            return;
        }
        // Each row's half-width is floor(sqrt(r² - y²)); with radius 5, row 0 spans 11 pixels,
        // rows ±3 span 9 and rows ±5 a single pixel, giving 2r+1 rows in all.
        for (int y = -radius; y <= radius; y++) {
            int halfWidth = (int) Math.floor(Math.sqrt((double) radius * radius - (double) y * y));
            int left = centerX - halfWidth;
            int right = centerX + halfWidth + 1;
            context.method_25294(left, centerY + y, right, centerY + y + 1, color);
        }
    }

    public static void fillRoundedRect(class_332 context, int left, int top, int right, int bottom, int radius, int color) {
        if (right <= left || bottom <= top) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        // The radius is clamped to half the shorter side so opposite corners cannot cross; a 40×16
        // rectangle allows at most 8.
        int clampedRadius = class_3532.method_15340(radius, 0, Math.min(width, height) / 2);
        if (clampedRadius <= 0) {
            context.method_25294(left, top, right, bottom, color);
            return;
        }

        // A horizontal band and a vertical band, each inset by the radius, cover everything except
        // the four corners, which the circles fill.
        context.method_25294(left + clampedRadius, top, right - clampedRadius, bottom, color);
        context.method_25294(left, top + clampedRadius, right, bottom - clampedRadius, color);
        fillCircle(context, left + clampedRadius, top + clampedRadius, clampedRadius, color);
        // Right and bottom centers are moved in by one extra pixel because those edges are
        // exclusive while a circle reaches center + radius inclusively; centered at right - r - 1,
        // its last column ends just before right.
        fillCircle(context, right - clampedRadius - 1, top + clampedRadius, clampedRadius, color);
        fillCircle(context, left + clampedRadius, bottom - clampedRadius - 1, clampedRadius, color);
        fillCircle(context, right - clampedRadius - 1, bottom - clampedRadius - 1, clampedRadius, color);
    }

    public static void drawRoundedPanel(class_332 context, int left, int top, int right, int bottom, int radius, int borderThickness, int borderColor, int fillColor) {
        fillRoundedRect(context, left, top, right, bottom, radius, borderColor);
        // The inset is at least one pixel, so a thickness of 0 still leaves a one-pixel border.
        // The inner radius shrinks by the inset so the curves stay parallel; radius 5 with
        // thickness 1 gives 4.
        int inset = Math.max(1, borderThickness);
        fillRoundedRect(
                context,
                left + inset,
                top + inset,
                right - inset,
                bottom - inset,
                Math.max(0, radius - inset),
                fillColor
        );
    }

    public static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public static void drawActionButton(class_332 context, class_327 font, int left, int top, int right, int bottom, int radius, boolean active, boolean hovered, boolean pressed, int accentColor, int activeFill, class_2561 label) {
        // The border takes the accent in any active, hovered or pressed state. The fill ranks
        // pressed over active over hovered, and the text is white when hovered or pressed.
        int border = active || hovered || pressed ? accentColor : BUTTON_BORDER;
        int fill = pressed ? BUTTON_FILL_PRESSED : (active ? activeFill : (hovered ? BUTTON_FILL_HOVER : BUTTON_FILL));
        int textColor = hovered || pressed ? 0xFFFFFFFF : (active ? accentColor : BUTTON_TEXT);
        drawRoundedPanel(context, left, top, right, bottom, radius, 1, border, fill);
        // The label gets 6 pixels less than the button width.
        context.method_27534(
                font,
                fitText(font, label, right - left - 6),
                (left + right) / 2,
                top + (bottom - top - 8) / 2 + 1,
                textColor
        );
    }

    public static class_2561 fitText(class_327 font, class_2561 text, int maxWidth) {
        if (text == null || maxWidth <= 0) {
            return class_2561.method_43473();
        }
        // Text that already fits is returned unchanged, sibling styles included.
        if (font.method_27525(text) <= maxWidth) {
            return text;
        }

        int ellipsisWidth = font.method_1727("...");
        // When even the ellipsis does not fit, empty text is returned rather than a partial one.
        if (maxWidth <= ellipsisWidth) {
            return class_2561.method_43473();
        }

        // The plain string is trimmed to the room left after the ellipsis. The result is rebuilt
        // as one literal, so it carries only the outer text's own style.
        String trimmed = font.method_27523(text.getString(), maxWidth - ellipsisWidth);
        return class_2561.method_43470(trimmed + "...").method_10862(text.method_10866());
    }
}
