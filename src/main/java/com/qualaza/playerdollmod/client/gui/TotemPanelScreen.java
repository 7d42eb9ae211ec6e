/*
 * Draws and drives a centred modal panel that switches between two skin grids and a page of three
 * speed sliders. On each call, the render method draws the backdrop, panel, title and tabs, then
 * either the sliders or the card grid. The grid is rebuilt from TotemSkinStore every time, so it
 * always reflects the store's current contents. Scroll state eases from scrollOffset toward
 * scrollTarget across render calls. The mouse handlers hit-test the same geometry the renderers
 * draw: tabs first, then sliders, then cards. Press-feedback timestamps let a click highlight a
 * widget for a short while after it happens.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.totem.TotemActionPlayer;
import com.qualaza.playerdollmod.totem.TotemSkin;
import com.qualaza.playerdollmod.totem.TotemSkinStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The totem gallery panel.
 *
 * <p>Layout:</p>
 * <ul>
 *   <li>Left edge: three tab buttons (template skins, custom skins, action settings).</li>
 *   <li>Right area: for the two skin tabs, a 3-column card grid holding the matching
 *       skins plus a trailing "+" card; for the action-settings tab, three speed
 *       sliders instead.</li>
 *   <li>Each card renders the totem model, name, material, an apply button, and a
 *       manage button (custom skins only).</li>
 * </ul>
 */
public class TotemPanelScreen extends class_437 {
    private static final int PANEL_WIDTH = 400;
    private static final int PANEL_HEIGHT = 236;
    private static final int TAB_X = 10;
    private static final int TAB_Y = 34;
    private static final int TAB_WIDTH = 52;
    private static final int TAB_HEIGHT = 18;
    private static final int TAB_GAP = 6;
    private static final int TAB_BAR_WIDTH = 3;
    private static final int TAB_BAR_HEIGHT = 12;
    private static final int TAB_BAR_GAP = 6;
    /**
     * Works out to 10 + 52 + 10 = 72 pixels from the panel's left edge, just right of the tab
     * column.
     */
    private static final int GRID_X = TAB_X + TAB_WIDTH + 10;
    private static final int GRID_Y = TAB_Y;
    private static final int CARD_WIDTH = 100;
    private static final int CARD_HEIGHT = 92;
    private static final int CARD_GAP = 8;
    private static final int COLUMNS = 3;
    private static final int ROWS = 2;
    /**
     * Three 100-pixel cards and two 8-pixel gaps make 316 pixels, so the grid ends at x = 388 and
     * the scrollbar at 392 to 395 still fits inside the 400-pixel panel.
     */
    private static final int GRID_WIDTH = CARD_WIDTH * COLUMNS + CARD_GAP * (COLUMNS - 1);
    private static final int ROW_STRIDE = CARD_HEIGHT + CARD_GAP;
    /**
     * Shows exactly two rows: 2 × 100 − 8 = 192 pixels, so the grid spans y = 34 to 226 inside the
     * 236-pixel panel.
     */
    private static final int VIEWPORT_HEIGHT = ROW_STRIDE * ROWS - CARD_GAP;
    private static final float SCROLL_STEP = 30.0F;
    private static final float SCROLL_SMOOTHING = 18.0F;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int SETTING_ROW_HEIGHT = 28;
    private static final int SETTING_ROW_GAP = 8;
    private static final int SLIDER_HEIGHT = 6;
    private static final int SLIDER_KNOB_RADIUS = 4;
    private static final int SLIDER_GRAB_MARGIN = 4;
    private static final int CARD_RADIUS = 8;
    private static final int BUTTON_RADIUS = 5;
    private static final int BUTTON_HEIGHT = 16;
    private static final int BUTTON_INSET = 8;
    private static final int MANAGE_BUTTON_WIDTH = 26;
    private static final int BUTTON_GAP = 4;
    private static final int MODEL_INSET = 6;
    private static final int MODEL_TOP = 24;
    /**
     * Equals 71, so the preview area ends at card y = 71 and the buttons start three pixels lower,
     * at 74.
     */
    private static final int MODEL_BOTTOM = CARD_HEIGHT - 21;
    private static final float MODEL_PREVIEW_ZOOM = 2.9F;
    private static final long PRESS_FEEDBACK_MS = 160L;
    private static final int COLOR_BACKDROP = -1946157056;
    private static final int COLOR_PANEL_FILL = -267184096;
    private static final int COLOR_PANEL_BORDER = -12827053;
    private static final int COLOR_CARD_FILL = -15328220;
    private static final int COLOR_CARD_FILL_HOVER = -14867151;
    private static final int COLOR_CARD_FILL_PRESSED = -14406085;
    private static final int COLOR_CARD_BORDER = -11905693;
    private static final int COLOR_MODEL_AREA = 1711605772;
    private static final int COLOR_TEXT = -1643021;
    private static final int COLOR_TEXT_DIM = -7364432;
    private static final int COLOR_ACCENT = -539814;
    private static final int COLOR_BUTTON_BORDER_HOVER = -3943970;
    private static final int COLOR_ACTIVE_FILL = -12964076;
    private static final int COLOR_TAB_BAR = -12168866;
    private static final int COLOR_SCROLL_TRACK = 872415231;
    private static final int COLOR_SCROLL_THUMB = -9536374;
    private static final int COLOR_SLIDER_TRACK = -14011327;

    private final class_437 parent;
    /**
     * One stack is reused for every card preview; which skin it shows is set through the store's
     * preview push and clear around each draw.
     */
    private final class_1799 totemStack = new class_1799(class_1802.field_8288);

    private Tab activeTab = Tab.TEMPLATE;
    /**
     * The offset actually drawn; it eases toward scrollTarget in updateScroll, while wheel input
     * only moves the target.
     */
    private float scrollOffset;
    private float scrollTarget;
    /**
     * Zero means no scroll update has happened yet, and updateScroll then assumes a 16 ms step.
     */
    private long lastScrollUpdateMs;
    /**
     * Set in method_25426 and used as the origin for every draw and hit test, so each layout
     * offset below is relative to it.
     */
    private int panelX;
    private int panelY;
    @Nullable
    /** Speed key of the settings slider currently being dragged, or null. */
    private String draggingSlider;
    /**
     * Feedback-highlight state: which card/button was just pressed, and when. A
     * press lights the widget for {@link #PRESS_FEEDBACK_MS}.
     */
    private int pressedCardIndex = -1;
    private long pressedCardAtMs;
    /**
     * Kept apart from pressedCardIndex, so only the card whose manage button was clicked lights
     * that button; a manage click sets both indices.
     */
    private int pressedManageIndex = -1;
    private long pressedManageAtMs;
    @Nullable
    private Tab pressedTab;
    private long pressedTabAtMs;

    /** The left-hand navigation tabs. */
    private enum Tab {
        /**
         * Declaration order is both the top-to-bottom drawing order and the order clicks are
         * tested, because both use Tab.values() indexes.
         */
        TEMPLATE("playerdollmod.totem.tab.template"),
        CUSTOM("playerdollmod.totem.tab.custom"),
        SETTINGS("playerdollmod.totem.tab.settings");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * One slot in the grid.
     *
     * @param skin the skin this slot represents, or {@code null} for the "+" add card
     */
    private record Cell(@Nullable TotemSkin skin) {
        /**
         * The "+" card is the only cell built with a null skin, so callers must check this before
         * calling skin().
         */
        boolean isAddCard() {
            return skin == null;
        }
    }

    public TotemPanelScreen(@Nullable class_437 parent) {
        super(class_2561.method_43471("playerdollmod.totem.panel.title"));
        this.parent = parent;
    }

    /**
     * Left empty; the render method fills the whole screen with its own backdrop instead.
     */
    public void method_52752(class_332 guiGraphics) {
    }

    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void method_25426() {
        // Centres the panel with integer division; on an 854-pixel-wide screen, (854 − 400) / 2
        // gives 227. A screen narrower than the panel gives a negative offset.
        this.panelX = (this.field_22789 - PANEL_WIDTH) / 2;
        this.panelY = (this.field_22790 - PANEL_HEIGHT) / 2;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_BACKDROP);
        TotemGuiUtil.drawRoundedPanel(
            guiGraphics,
            this.panelX,
            this.panelY,
            this.panelX + PANEL_WIDTH,
            this.panelY + PANEL_HEIGHT,
            10,
            1,
            COLOR_PANEL_BORDER,
            COLOR_PANEL_FILL
        );
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.panelX + PANEL_WIDTH / 2, this.panelY + 10, COLOR_ACCENT);
        renderTabs(guiGraphics, mouseX, mouseY);

        // The settings tab has no cells and no scroll state to update, so it returns before any
        // grid work.
        if (this.activeTab == Tab.SETTINGS) {
            renderActionSettings(guiGraphics, mouseX, mouseY);
            return;
        }

        // The cell list is rebuilt here so that clampScroll sees the current count, for example
        // after a skin was deleted on another screen.
        List<Cell> cells = buildCells();
        clampScroll(cells.size());
        updateScroll();
        renderCards(guiGraphics, cells, mouseX, mouseY);
        renderScrollbar(guiGraphics, cells.size());
    }

    /** One speed slider: its label and the {@link TotemActionPlayer} key it drives. */
    private record SliderRow(String labelKey, String speedKey) {}

    /**
     * A row's array index sets its vertical slot in both renderActionSettings and sliderAt; the
     * speed keys are passed unchanged to TotemActionPlayer.
     */
    private static final SliderRow[] SLIDER_ROWS = {
        new SliderRow("playerdollmod.totem.settings.head_shake", "head_shake"),
        new SliderRow("playerdollmod.totem.settings.blink", "blink"),
        new SliderRow("playerdollmod.totem.settings.arm_swing", "arm_swing")
    };

    /** Renders the action-speed settings: one labeled slider per animation. */
    private void renderActionSettings(class_332 guiGraphics, int mouseX, int mouseY) {
        int trackLeft = this.panelX + GRID_X;
        int trackRight = trackLeft + GRID_WIDTH;
        String hoveredKey = sliderAt(mouseX, mouseY);

        for (int index = 0; index < SLIDER_ROWS.length; index++) {
            SliderRow row = SLIDER_ROWS[index];
            // Rows sit 36 pixels apart (28 high plus an 8-pixel gap), so the three rows start at
            // grid y offsets 0, 36 and 72.
            int rowTop = this.panelY + GRID_Y + index * (SETTING_ROW_HEIGHT + SETTING_ROW_GAP);
            float speed = TotemActionPlayer.speed(row.speedKey());
            // Checking the dragged key as well keeps a slider lit while the cursor wanders off its
            // row mid-drag.
            boolean active = row.speedKey().equals(this.draggingSlider) || row.speedKey().equals(hoveredKey);

            // Label on the left, formatted value on the right.
            guiGraphics.method_27535(
                this.field_22793,
                class_2561.method_43471(row.labelKey()),
                trackLeft,
                rowTop,
                active ? COLOR_TEXT : COLOR_TEXT_DIM
            );
            // Two decimals, so a speed of 1.0 reads "1.00x", right-aligned against the track's
            // end.
            class_2561 valueLabel = class_2561.method_43470(String.format("%.2fx", speed));
            guiGraphics.method_27535(
                this.field_22793,
                valueLabel,
                trackRight - this.field_22793.method_27525(valueLabel),
                rowTop,
                COLOR_ACCENT
            );

            // Track + filled portion + knob.
            int trackTop = rowTop + 15;
            TotemGuiUtil.fillRoundedRect(guiGraphics, trackLeft, trackTop, trackRight, trackTop + SLIDER_HEIGHT, SLIDER_HEIGHT / 2, COLOR_SLIDER_TRACK);
            // At speed 1.0 the ratio is 0.75 / 2.75 ≈ 0.273, which puts the knob round(0.273 ×
            // 316) = 86 pixels from the track's left end.
            int knobX = trackLeft + Math.round(sliderRatio(speed) * (trackRight - trackLeft));
            // The filled part is drawn over the full track, from its left end to the knob.
            TotemGuiUtil.fillRoundedRect(guiGraphics, trackLeft, trackTop, knobX, trackTop + SLIDER_HEIGHT, SLIDER_HEIGHT / 2, COLOR_ACCENT);
            TotemGuiUtil.fillCircle(guiGraphics, knobX, trackTop + SLIDER_HEIGHT / 2, active ? SLIDER_KNOB_RADIUS + 1 : SLIDER_KNOB_RADIUS, active ? -1 : COLOR_ACCENT);
        }
    }

    /** Normalizes a speed to the slider's {@code [0, 1]} travel, where speed spans [0.25, 3.0]. */
    private static float sliderRatio(float speed) {
        // Inverse of the mapping in applySliderValue; out-of-range speeds are clamped, so the knob
        // never leaves the track.
        return class_3532.method_15363((speed - 0.25F) / 2.75F, 0.0F, 1.0F);
    }

    /** Returns the speed key of the slider under the cursor, or {@code null}. */
    @Nullable
    private String sliderAt(double mouseX, double mouseY) {
        // Also keeps skin-tab clicks from being treated as slider grabs, since the mouse handler
        // asks this before it tests cards.
        if (this.activeTab != Tab.SETTINGS) {
            return null;
        }
        // The hit area extends 4 pixels past each track end, so a knob at either extreme can still
        // be grabbed.
        int trackLeft = this.panelX + GRID_X - SLIDER_GRAB_MARGIN;
        int trackRight = this.panelX + GRID_X + GRID_WIDTH + SLIDER_GRAB_MARGIN;
        if (mouseX < trackLeft || mouseX > trackRight) {
            return null;
        }
        for (int index = 0; index < SLIDER_ROWS.length; index++) {
            int rowTop = this.panelY + GRID_Y + index * (SETTING_ROW_HEIGHT + SETTING_ROW_GAP);
            // Both bounds are inclusive, and the 8-pixel gaps between rows return null.
            if (mouseY >= rowTop && mouseY <= rowTop + SETTING_ROW_HEIGHT) {
                return SLIDER_ROWS[index].speedKey();
            }
        }
        return null;
    }

    /** Maps a mouse x position along the slider track to a speed and applies it. */
    private void applySliderValue(String speedKey, double mouseX) {
        int trackLeft = this.panelX + GRID_X;
        int trackRight = trackLeft + GRID_WIDTH;
        // Clamping pins a drag past either end at exactly 0.25 or 3.0; a cursor halfway along (158
        // pixels in) gives 0.25 + 0.5 × 2.75 = 1.625.
        float ratio = (float) class_3532.method_15350((mouseX - trackLeft) / (trackRight - trackLeft), 0.0, 1.0);
        // Takes effect at once; saving waits until the mouse is released.
        TotemActionPlayer.setSpeed(speedKey, 0.25F + ratio * 2.75F);
    }

    /** Renders the clipped grid viewport with smooth scrolling. */
    private void renderCards(class_332 guiGraphics, List<Cell> cells, int mouseX, int mouseY) {
        // The clip rectangle extends CARD_RADIUS past the viewport on all sides, so card borders
        // at the grid's edge are not cut off.
        guiGraphics.method_44379(this.panelX + GRID_X - CARD_RADIUS, this.panelY + GRID_Y - CARD_RADIUS, this.panelX + GRID_X + GRID_WIDTH + CARD_RADIUS, this.panelY + GRID_Y + VIEWPORT_HEIGHT + CARD_RADIUS);
        for (int index = 0; index < cells.size(); index++) {
            int cardTop = cardTop(index);
            // Skips cards wholly outside the clip band; cards partly inside are drawn and cut by
            // the clip.
            if (cardTop + CARD_HEIGHT < this.panelY + GRID_Y - CARD_RADIUS || cardTop > this.panelY + GRID_Y + VIEWPORT_HEIGHT + CARD_RADIUS) {
                continue;
            }

            renderCard(guiGraphics, cells.get(index), index, cardLeft(index), cardTop, mouseX, mouseY);
        }
        // Closes the clip opened before the loop; the two calls must stay paired.
        guiGraphics.method_44380();
    }

    private int cardLeft(int index) {
        // Column is index % 3; index 4 falls in column 1, at panelX + 72 + 108.
        return this.panelX + GRID_X + (index % COLUMNS) * (CARD_WIDTH + CARD_GAP);
    }

    /** Smoothly-scrolled top edge of a card, using the animated scroll offset. */
    private int cardTop(int index) {
        // Row is index / 3; index 4 is row 1, at panelY + 34 + 100 − scrollOffset, rounded to a
        // whole pixel.
        return Math.round(this.panelY + GRID_Y + (index / COLUMNS) * ROW_STRIDE - this.scrollOffset);
    }

    /** Renders a thin scrollbar on the right of the grid. */
    private void renderScrollbar(class_332 guiGraphics, int cellCount) {
        float maxScroll = maxScroll(cellCount);
        // No scrollbar when the content fits, which is the case for up to six cells.
        if (maxScroll <= 0.0F) {
            return;
        }

        int trackX = this.panelX + GRID_X + GRID_WIDTH + 4;
        int trackY = this.panelY + GRID_Y;
        TotemGuiUtil.fillRoundedRect(guiGraphics, trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + VIEWPORT_HEIGHT, SCROLLBAR_WIDTH / 2, COLOR_SCROLL_TRACK);

        int rowCount = rowCount(cellCount);
        // Same content height as maxScroll; with seven cells it is 3 × 92 + 2 × 8 = 292.
        float contentHeight = rowCount * CARD_HEIGHT + (rowCount - 1) * CARD_GAP;
        // The thumb height is proportional to the visible fraction: 192 × 192 / 292 rounds to 126,
        // with a 12-pixel minimum for long lists.
        int thumbHeight = Math.max(12, Math.round(VIEWPORT_HEIGHT * (VIEWPORT_HEIGHT / contentHeight)));
        // Moves the thumb over the spare track length: with seven cells it travels 192 − 126 = 66
        // pixels as the offset goes from 0 to 100.
        int thumbTop = trackY + Math.round((VIEWPORT_HEIGHT - thumbHeight) * (this.scrollOffset / maxScroll));
        TotemGuiUtil.fillRoundedRect(guiGraphics, trackX, thumbTop, trackX + SCROLLBAR_WIDTH, thumbTop + thumbHeight, SCROLLBAR_WIDTH / 2, COLOR_SCROLL_THUMB);
    }

    /** Eases the scroll offset toward its target using the frame time. */
    private void updateScroll() {
        long now = System.currentTimeMillis();
        // Frame time is capped at 0.1 s, so a long pause does not jump the scroll in a single
        // step.
        float deltaSeconds = this.lastScrollUpdateMs == 0L ? 0.016F : Math.min(0.1F, (now - this.lastScrollUpdateMs) / 1000.0F);
        this.lastScrollUpdateMs = now;
        // Exponential easing that does not depend on frame rate: a 16 ms step covers about 25% of
        // the remaining gap, and the 0.1 s cap covers about 83%.
        float ease = 1.0F - (float) Math.exp(-deltaSeconds * SCROLL_SMOOTHING);
        this.scrollOffset += (this.scrollTarget - this.scrollOffset) * ease;
        // Snaps once within half a pixel; otherwise the easing would approach the target forever
        // without reaching it.
        if (Math.abs(this.scrollTarget - this.scrollOffset) < 0.5F) {
            this.scrollOffset = this.scrollTarget;
        }
    }

    private void scrollBy(float deltaPixels) {
        // Only the target is clamped here; the drawn offset catches up through updateScroll.
        this.scrollTarget = class_3532.method_15363(this.scrollTarget + deltaPixels, 0.0F, maxScroll(buildCells().size()));
    }

    /** Clamps the scroll offset (and target) when the grid size changes. */
    private void clampScroll(int cellCount) {
        // Runs on every grid render, so when the grid shrinks, both values are pulled back at once
        // rather than easing back from past the end.
        float maxScroll = maxScroll(cellCount);
        this.scrollTarget = class_3532.method_15363(this.scrollTarget, 0.0F, maxScroll);
        this.scrollOffset = class_3532.method_15363(this.scrollOffset, 0.0F, maxScroll);
    }

    /**
     * Used on tab switches, so a new tab opens at the top with no easing.
     */
    private void resetScroll() {
        this.scrollTarget = 0.0F;
        this.scrollOffset = 0.0F;
    }

    private float maxScroll(int cellCount) {
        int rowCount = rowCount(cellCount);
        float contentHeight = rowCount * CARD_HEIGHT + (rowCount - 1) * CARD_GAP;
        // Seven cells give three rows, 292 pixels of content and 100 pixels of scroll; zero to six
        // cells give 0.
        return Math.max(0.0F, contentHeight - VIEWPORT_HEIGHT);
    }

    private static int rowCount(int cellCount) {
        // Rounds up and never returns less than one, so an empty list is measured as a single row.
        return Math.max(1, (cellCount + COLUMNS - 1) / COLUMNS);
    }

    /** Renders the three left-hand navigation tabs. */
    private void renderTabs(class_332 guiGraphics, int mouseX, int mouseY) {
        Tab[] tabs = Tab.values();
        for (int index = 0; index < tabs.length; index++) {
            Tab tab = tabs[index];
            int tabLeft = this.panelX + TAB_X;
            // The same 24-pixel step (18 high plus a 6-pixel gap) is repeated in the click
            // handler; the two must match.
            int tabTop = this.panelY + TAB_Y + index * (TAB_HEIGHT + TAB_GAP);
            boolean selected = tab == this.activeTab;
            boolean hovered = TotemGuiUtil.isInside(mouseX, mouseY, tabLeft, tabTop, TAB_WIDTH, TAB_HEIGHT);
            boolean pressed = isPressed(tab);
            class_2561 label = class_2561.method_43471(tab.translationKey);
            renderTab(guiGraphics, tabLeft, tabTop, selected, hovered, pressed, label);
        }
    }

    /**
     * Renders one tab button: an accent bar plus label. The accent bar marks the
     * selected tab; hover/press lights it (and the label).
     */
    private void renderTab(class_332 guiGraphics, int left, int top, boolean selected, boolean hovered, boolean pressed, class_2561 label) {
        // The bar always uses the accent colour on the selected tab, whatever the hover state.
        int barColor = selected ? COLOR_ACCENT : (hovered || pressed) ? COLOR_BUTTON_BORDER_HOVER : COLOR_TAB_BAR;
        // For the label, hover or press takes priority over selection, the reverse of the bar's
        // order.
        int textColor = hovered || pressed ? -1 : selected ? COLOR_ACCENT : COLOR_TEXT_DIM;

        // Centres the 12-pixel bar in the 18-pixel tab, 3 pixels from its top.
        int barTop = top + (TAB_HEIGHT - TAB_BAR_HEIGHT) / 2;
        TotemGuiUtil.fillRoundedRect(guiGraphics, left, barTop, left + TAB_BAR_WIDTH, barTop + TAB_BAR_HEIGHT, TAB_BAR_WIDTH / 2, barColor);
        guiGraphics.method_27535(this.field_22793, label, left + TAB_BAR_WIDTH + TAB_BAR_GAP, top + 5, textColor);
    }

    /** Renders one card: a totem preview plus name, material, apply and manage buttons. */
    private void renderCard(class_332 guiGraphics, Cell cell, int cellIndex, int left, int top, int mouseX, int mouseY) {
        boolean hovered = TotemGuiUtil.isInside(mouseX, mouseY, left, top, CARD_WIDTH, CARD_HEIGHT);
        // The card stays highlighted for 160 ms after a click, checked against the clock on each
        // render.
        boolean pressed = this.pressedCardIndex == cellIndex && System.currentTimeMillis() - this.pressedCardAtMs < PRESS_FEEDBACK_MS;

        if (cell.isAddCard()) {
            renderAddCard(guiGraphics, left, top, hovered, pressed);
            return;
        }

        TotemSkin skin = cell.skin();
        // Marks the store's currently selected skin with an accent border, accent name and the
        // "applied" label.
        boolean active = TotemSkinStore.getInstance().isSelected(skin);
        int border = active ? COLOR_ACCENT : hovered ? COLOR_BUTTON_BORDER_HOVER : COLOR_CARD_BORDER;
        int fill = pressed ? COLOR_CARD_FILL_PRESSED : hovered ? COLOR_CARD_FILL_HOVER : COLOR_CARD_FILL;
        TotemGuiUtil.drawRoundedPanel(guiGraphics, left, top, left + CARD_WIDTH, top + CARD_HEIGHT, CARD_RADIUS, 1, border, fill);

        // Name and material are shortened to the 84-pixel width between the button insets.
        guiGraphics.method_27534(this.field_22793, TotemGuiUtil.fitText(this.field_22793, skin.displayName(), CARD_WIDTH - BUTTON_INSET * 2), left + CARD_WIDTH / 2, top + 4, active ? COLOR_ACCENT : COLOR_TEXT);
        guiGraphics.method_27534(this.field_22793, TotemGuiUtil.fitText(this.field_22793, skin.materialName(), CARD_WIDTH - BUTTON_INSET * 2), left + CARD_WIDTH / 2, top + 15, COLOR_TEXT_DIM);

        int modelLeft = left + MODEL_INSET;
        int modelTop = top + MODEL_TOP;
        int modelRight = left + CARD_WIDTH - MODEL_INSET;
        int modelBottom = top + MODEL_BOTTOM;
        guiGraphics.method_25294(modelLeft, modelTop, modelRight, modelBottom, COLOR_MODEL_AREA);
        renderModelPreview(guiGraphics, skin, (modelLeft + modelRight) / 2, (modelTop + modelBottom) / 2);

        int buttonLeft = left + BUTTON_INSET;
        int buttonRight = left + CARD_WIDTH - BUTTON_INSET;
        int buttonTop = top + MODEL_BOTTOM + 3;
        int buttonBottom = buttonTop + BUTTON_HEIGHT;
        // The manage button takes the rightmost 26 pixels of the 84-pixel button row; the apply
        // button then shrinks to 84 − 26 − 4 = 54 pixels.
        if (skin.isUserCreated()) {
            int manageRight = buttonRight - MANAGE_BUTTON_WIDTH;
            boolean manageHovered = TotemGuiUtil.isInside(mouseX, mouseY, manageRight, buttonTop, MANAGE_BUTTON_WIDTH, BUTTON_HEIGHT);
            boolean managePressed = this.pressedManageIndex == cellIndex && System.currentTimeMillis() - this.pressedManageAtMs < PRESS_FEEDBACK_MS;
            renderButton(guiGraphics, manageRight, buttonTop, buttonRight, buttonBottom, false, manageHovered, managePressed, class_2561.method_43471("playerdollmod.totem.card.manage"));
            buttonRight = manageRight - BUTTON_GAP;
        }

        // Hover uses the apply button's possibly narrowed width, so the two buttons never report
        // hover together.
        boolean buttonHovered = TotemGuiUtil.isInside(mouseX, mouseY, buttonLeft, buttonTop, buttonRight - buttonLeft, BUTTON_HEIGHT);
        // The apply button shows the card's own press state, because any click on a card body
        // selects the skin.
        renderButton(guiGraphics, buttonLeft, buttonTop, buttonRight, buttonBottom, active, buttonHovered, pressed, class_2561.method_43471(active ? "playerdollmod.totem.card.applied" : "playerdollmod.totem.card.apply"));
    }

    private void renderAddCard(class_332 guiGraphics, int left, int top, boolean hovered, boolean pressed) {
        int border = hovered ? COLOR_ACCENT : COLOR_CARD_BORDER;
        int fill = pressed ? COLOR_CARD_FILL_PRESSED : hovered ? COLOR_CARD_FILL_HOVER : COLOR_CARD_FILL;
        TotemGuiUtil.drawRoundedPanel(guiGraphics, left, top, left + CARD_WIDTH, top + CARD_HEIGHT, CARD_RADIUS, 1, border, fill);

        int centerX = left + CARD_WIDTH / 2;
        // The plus is centred 28 pixels down, with 14-pixel arms and 2 pixels of thickness,
        // spanning card y = 14 to 42.
        int plusTop = top + 28;
        int plusArm = 14;
        int plusColor = hovered ? -1 : COLOR_ACCENT;
        guiGraphics.method_25294(centerX - 1, plusTop - plusArm, centerX + 1, plusTop + plusArm, plusColor);
        guiGraphics.method_25294(centerX - plusArm, plusTop - 1, centerX + plusArm, plusTop + 1, plusColor);

        String[] lines = {
            "playerdollmod.totem.card.add.line1",
            "playerdollmod.totem.card.add.line2",
            "playerdollmod.totem.card.add.line3"
        };
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            // The three lines sit at card y = 52, 64 and 76; the first is brighter and each is
            // fitted to 90 pixels.
            guiGraphics.method_27534(this.field_22793, TotemGuiUtil.fitText(this.field_22793, class_2561.method_43471(lines[lineIndex]), 90), centerX, top + 52 + lineIndex * 12, lineIndex == 0 ? COLOR_TEXT : COLOR_TEXT_DIM);
        }
    }

    private void renderButton(class_332 guiGraphics, int left, int top, int right, int bottom, boolean active, boolean hovered, boolean pressed, class_2561 label) {
        TotemGuiUtil.drawActionButton(guiGraphics, this.field_22793, left, top, right, bottom, BUTTON_RADIUS, active, hovered, pressed, COLOR_ACCENT, COLOR_ACTIVE_FILL, label);
    }

    private void renderModelPreview(class_332 guiGraphics, TotemSkin skin, int centerX, int centerY) {
        TotemSkinStore store = TotemSkinStore.getInstance();
        // The preview skin is pushed before drawing and cleared in finally, so a failed draw does
        // not leave it in place for later item rendering.
        store.pushPreview(skin);
        try {
            guiGraphics.method_51448().method_22903();
            // Translate, scale, translate back: the model is scaled 2.9× around the preview centre
            // instead of around the origin.
            guiGraphics.method_51448().method_46416(centerX, centerY, 0.0F);
            guiGraphics.method_51448().method_22905(MODEL_PREVIEW_ZOOM, MODEL_PREVIEW_ZOOM, 1.0F);
            guiGraphics.method_51448().method_46416(-centerX, -centerY, 0.0F);
            // The 8-pixel offset centres a 16-pixel item icon on the preview point.
            guiGraphics.method_51427(this.totemStack, centerX - 8, centerY - 8);
            guiGraphics.method_51452();
            guiGraphics.method_51448().method_22909();
        } finally {
            store.clearPreview();
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; every other button goes straight to the superclass.
        if (button != 0) {
            return super.method_25402(mouseX, mouseY, button);
        }

        Tab[] tabs = Tab.values();
        for (int index = 0; index < tabs.length; index++) {
            int tabLeft = this.panelX + TAB_X;
            int tabTop = this.panelY + TAB_Y + index * (TAB_HEIGHT + TAB_GAP);
            if (TotemGuiUtil.isInside(mouseX, mouseY, tabLeft, tabTop, TAB_WIDTH, TAB_HEIGHT)) {
                // Clicking the current tab keeps its scroll position and only shows press
                // feedback.
                if (this.activeTab != tabs[index]) {
                    this.activeTab = tabs[index];
                    this.resetScroll();
                }
                this.pressedTab = tabs[index];
                this.pressedTabAtMs = System.currentTimeMillis();
                return true;
            }
        }

        // Tested before cards, but sliderAt returns null outside the settings tab, so it cannot
        // take grid clicks.
        String sliderKey = this.sliderAt(mouseX, mouseY);
        if (sliderKey != null) {
            this.draggingSlider = sliderKey;
            this.applySliderValue(sliderKey, mouseX);
            return true;
        }

        List<Cell> cells = buildCells();
        // On the settings tab buildCells returns no cells, so clicks that miss a slider end here.
        if (cells.isEmpty()) {
            return super.method_25402(mouseX, mouseY, button);
        }

        int gridBottom = this.panelY + GRID_Y + VIEWPORT_HEIGHT;
        // Limits clicks to the visible viewport, so rows scrolled partly out of view cannot be
        // clicked outside it even though they are drawn into the clip margin.
        if (mouseY < this.panelY + GRID_Y || mouseY > gridBottom) {
            return super.method_25402(mouseX, mouseY, button);
        }

        for (int index = 0; index < cells.size(); index++) {
            int cardLeft = cardLeft(index);
            int cardTop = cardTop(index);
            if (!TotemGuiUtil.isInside(mouseX, mouseY, cardLeft, cardTop, CARD_WIDTH, CARD_HEIGHT)) {
                continue;
            }

            Cell cell = cells.get(index);
            long now = System.currentTimeMillis();
            // Set before the manage check, so a manage click also lights the card.
            this.pressedCardIndex = index;
            this.pressedCardAtMs = now;
            if (!cell.isAddCard() && cell.skin().isUserCreated()) {
                // Repeats renderCard's geometry: left + 100 − 8 − 26 = left + 66, top + 74. Both
                // places must change together.
                int manageLeft = cardLeft + CARD_WIDTH - BUTTON_INSET - MANAGE_BUTTON_WIDTH;
                int manageTop = cardTop + MODEL_BOTTOM + 3;
                if (TotemGuiUtil.isInside(mouseX, mouseY, manageLeft, manageTop, MANAGE_BUTTON_WIDTH, BUTTON_HEIGHT)) {
                    this.pressedManageIndex = index;
                    this.pressedManageAtMs = now;
                    this.openManageScreen(cell.skin());
                    return true;
                }
            }

            if (cell.isAddCard()) {
                this.openCreateScreen();
            } else {
                // A click anywhere else on a skin card selects it, not only a click on its apply
                // button.
                TotemSkinStore.getInstance().select(cell.skin().id());
            }
            return true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is consumed only when the grid can scroll; one notch up (positive scrollY)
        // moves the target 30 pixels toward the top.
        if (scrollY != 0.0D && maxScroll(buildCells().size()) > 0.0F) {
            this.scrollBy((float)(-scrollY) * SCROLL_STEP);
            return true;
        }

        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags are taken only after a press on a slider began one; otherwise they go to the
        // superclass.
        if (this.draggingSlider != null) {
            this.applySliderValue(this.draggingSlider, mouseX);
            return true;
        }

        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (this.draggingSlider != null) {
            // Applies the release position, then saves once per drag instead of on every drag
            // event.
            this.applySliderValue(this.draggingSlider, mouseX);
            this.draggingSlider = null;
            TotemSkinStore.getInstance().persist();
            return true;
        }

        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            // Returns to the screen this panel was opened with, which may be null.
            this.field_22787.method_1507(this.parent);
        }
    }

    private void openCreateScreen() {
        if (this.field_22787 != null) {
            // Passes this panel as the parent, so leaving the create screen can come back here;
            // the grid then picks up any new skin, as it is rebuilt on each render.
            this.field_22787.method_1507(new TotemSkinCreateScreen(this));
        }
    }

    private void openManageScreen(TotemSkin skin) {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(new TotemSkinManageScreen(this, skin));
        }
    }

    /** Returns whether {@code tab} is still within its click-feedback window. */
    private boolean isPressed(Tab tab) {
        // Uses the same 160 ms window as the card and manage feedback.
        return this.pressedTab == tab && System.currentTimeMillis() - this.pressedTabAtMs < PRESS_FEEDBACK_MS;
    }

    /** Builds the grid cells for the active tab: matching skins plus a trailing "+" card (none on the settings tab). */
    private List<Cell> buildCells() {
        TotemSkinStore store = TotemSkinStore.getInstance();
        List<TotemSkin> skins = switch (this.activeTab) {
            // The template tab lists everything store.all() returns, while the custom tab lists
            // only userSkins().
            case TEMPLATE -> store.all();
            case CUSTOM -> store.userSkins();
            case SETTINGS -> List.of();
        };

        // Sized for the skins plus the add card.
        List<Cell> cells = new ArrayList<>(skins.size() + 1);
        for (TotemSkin skin : skins) {
            cells.add(new Cell(skin));
        }
        // The "+" card is added on both skin tabs, so each of them always has at least one cell.
        if (this.activeTab != Tab.SETTINGS) {
            cells.add(new Cell(null));
        }
        return cells;
    }
}
