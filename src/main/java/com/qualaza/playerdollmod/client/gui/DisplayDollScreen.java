/*
 * Builds the display doll editing screen: one panel with a live 3D doll preview, a player name
 * field, a name tag field, a skin import button, a side height slider and the player's inventory
 * slots. On open, the fields are filled from the DisplayDollBlockEntity found at the handler's
 * position. Changes go to the server as payloads: skin import and slider moves send at once, and
 * the two text fields send only on Enter, and only for fields whose text differs from what was
 * last sent. Slider moves and imported skins are also applied to the local block entity, so the
 * preview updates before the server answers. The default background hooks are emptied, and all
 * panel drawing happens in method_25394.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.qualaza.playerdollmod.screen.DisplayDollScreenHandler;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_4608;
import net.minecraft.class_465;
import net.minecraft.class_5250;
import net.minecraft.class_591;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Every read of doll state goes through getBlockEntity(), which looks the entity up again on each
 * call, so the screen keeps no copy of the doll beyond lastSentName and lastSentNameTag.
 */
public class DisplayDollScreen extends class_465<DisplayDollScreenHandler> {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Panel size in pixels; the constructor copies these into the width and height fields that
     * renderPanelBackground reads.
     */
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 200;
    private static final int PREVIEW_AREA_X = 16;
    private static final int PREVIEW_AREA_Y = 22;
    private static final int PREVIEW_AREA_WIDTH = 110;
    private static final int PREVIEW_AREA_HEIGHT = 140;
    private static final int SIDE_SLOT_X = 108;
    private static final int SIDE_SLOT_Y = 94;
    private static final int HEAD_SLOT_X = 63;
    private static final int HEAD_SLOT_Y = 40;
    private static final int FORM_X = 144;
    private static final int NAME_LABEL_Y = 26;
    private static final int NAME_FIELD_Y = 38;
    private static final int NAME_FIELD_WIDTH = 205;
    private static final int NAME_TAG_LABEL_X = 16;
    private static final int NAME_TAG_LABEL_Y = 166;
    private static final int NAME_TAG_FIELD_X = 16;
    private static final int NAME_TAG_FIELD_Y = 178;
    private static final int NAME_TAG_FIELD_WIDTH = 110;
    private static final int SIDE_HEIGHT_LABEL_Y = 84;
    private static final int SIDE_HEIGHT_SLIDER_Y = 96;
    private static final int SIDE_HEIGHT_SLIDER_WIDTH = 205;
    private static final int SIDE_HEIGHT_SLIDER_HEIGHT = 10;
    /**
     * Inventory grid origin, relative to the panel; each slot is 18 pixels apart, so 9 columns
     * span 162 pixels starting at x 160.
     */
    private static final int INVENTORY_LEFT = 160;
    private static final int INVENTORY_LABEL_Y = 108;
    private static final int INVENTORY_TOP = 120;
    private static final int HOTBAR_TOP = 178;
    private static final String KEY_SIDE = "playerdollmod.screen.display_doll.side";
    private static final String KEY_HEAD = "playerdollmod.screen.display_doll.head";
    private static final String KEY_NAME = "playerdollmod.screen.display_doll.name";
    private static final String KEY_NAME_UPDATED = "playerdollmod.screen.display_doll.name_updated";
    private static final String KEY_NAME_TAG = "playerdollmod.screen.display_doll.name_tag";
    private static final String KEY_NAME_TAG_UPDATED = "playerdollmod.screen.display_doll.name_tag_updated";
    private static final String KEY_NAME_TAG_HINT = "playerdollmod.screen.id_setup.name_tag_hint";
    private static final String KEY_SIDE_HEIGHT = "playerdollmod.screen.display_doll.side_height";
    private static final String KEY_INVENTORY = "container.inventory";
    private static final String KEY_IMPORT_SKIN = "playerdollmod.screen.skin.import";
    private static final String KEY_SKIN_IMPORTED = "playerdollmod.screen.skin.imported";
    private static final String KEY_SKIN_IMPORT_FAILED = "playerdollmod.screen.skin.import_failed";
    private static final String KEY_SKIN_PICK_TITLE = "playerdollmod.screen.skin.pick_title";
    private static final int IMPORT_BUTTON_Y = 60;
    private static final int IMPORT_BUTTON_WIDTH = 92;
    private static final int COLOR_PANEL_BORDER = 0xFF7A8794;
    private static final int COLOR_PANEL_BG = 0xE6202329;
    private static final int COLOR_TITLE_BAR = 0x663A4652;
    private static final int COLOR_PREVIEW_BG = 0x4A0D1118;
    private static final int COLOR_PREVIEW_FRAME = 0xCC5E6B78;
    private static final int COLOR_SLOT_BORDER = 0xCC5E6B78;
    private static final int COLOR_SLOT_BG = 0x4A0D1118;
    private static final int SLIDER_TRACK = 0x70404A56;
    private static final int SLIDER_FILL = 0xFFD8C783;
    private static final int SLIDER_THUMB = 0xFFE3E9F0;
    private static final int SLIDER_THUMB_ACTIVE = 0xFFF5F7FA;
    private static final int SLIDER_SHADOW = 0x33000000;
    /**
     * Rail thickness; renderHorizontalSlider uses SLIDER_RAIL_SIZE / 2, which is 2 in integer
     * division, so the rail runs from centerY - 2 to centerY + 3.
     */
    private static final int SLIDER_RAIL_SIZE = 5;
    private static final int SLIDER_THUMB_RADIUS = 5;
    private static final float PREVIEW_YAW = -20.0f;
    private static final float PREVIEW_PITCH = -10.0f;
    private static final float PREVIEW_SCALE = 36.0f;
    private static final float PREVIEW_OFFSET_Y = 0.2f;

    private class_342 nameField;
    private class_342 nameTagField;
    /**
     * Last name and tag sent to the server, or loaded on open; submitForm compares against these
     * so an unchanged field sends nothing.
     */
    private String lastSentName = "";
    private String lastSentNameTag = "";
    /**
     * Cached preview model, rebuilt by ensurePreviewModel only when the skin's slim flag differs
     * from previewSlimModel.
     */
    private class_591<class_1309> previewModel;
    private boolean previewSlimModel;
    /**
     * True between a left press on the slider and the left release; while set, drags go to the
     * slider, and the frame draws only the slider and method_2380's output.
     */
    private boolean draggingSlider;
    private float dragStartSideYOffset;

    public DisplayDollScreen(DisplayDollScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);

        // The last two fields hold the inventory label position, which method_2388 reads back to
        // draw the inventory caption at panel position 160, 108.
        this.field_2792 = PANEL_WIDTH;
        this.field_2779 = PANEL_HEIGHT;
        this.field_25269 = INVENTORY_LEFT;
        this.field_25270 = INVENTORY_LABEL_Y;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // 初始化文本框和按钮。
        String playerName = this.resolveCurrentPlayerName();
        String nameTag = this.resolveCurrentNameTag();
        // Seeding the last-sent values with the loaded values means pressing Enter without editing
        // sends no payload.
        this.lastSentName = playerName;
        this.lastSentNameTag = nameTag;
        this.nameField = new class_342(
                this.field_22793,
                this.field_2776 + FORM_X,
                this.field_2800 + NAME_FIELD_Y,
                NAME_FIELD_WIDTH,
                20,
                class_2561.method_43471(KEY_NAME)
        );
        // The validator passed next rejects any edit that would add a character outside the
        // allowed set.
        this.nameField.method_1880(256);
        this.nameField.method_1890(DisplayDollScreen::isValidPlayerNameText);
        this.nameField.method_1852(playerName);
        this.nameField.method_25365(true);
        this.nameField.method_1875(0);
        this.nameField.method_1884(playerName.length());
        // The name field gets focus at open, so typing goes straight into it.
        this.method_25395(this.nameField);
        this.method_25429(this.nameField);

        this.nameTagField = new class_342(
                this.field_22793,
                this.field_2776 + NAME_TAG_FIELD_X,
                this.field_2800 + NAME_TAG_FIELD_Y,
                NAME_TAG_FIELD_WIDTH,
                20,
                class_2561.method_43471(KEY_NAME_TAG)
        );
        // Uses the block entity's own length limit, so the client cannot type a tag longer than
        // that constant.
        this.nameTagField.method_1880(PlayerDollBlockEntity.MAX_NAME_TAG_LENGTH);
        this.nameTagField.method_1890(DisplayDollScreen::isValidNameTagText);
        this.nameTagField.method_1852(nameTag);
        this.nameTagField.method_47404(class_2561.method_43471(KEY_NAME_TAG_HINT));
        this.method_25429(this.nameTagField);

        // Button sits below the name field at panel position 144, 60, 92 by 18 pixels.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471(KEY_IMPORT_SKIN),
                button -> this.importSkin()
        ).method_46434(this.field_2776 + FORM_X, this.field_2800 + IMPORT_BUTTON_Y, IMPORT_BUTTON_WIDTH, 18).method_46431());
    }

    /**
     * On success, both a server payload and a local update are made; on cancel or read failure,
     * neither is made.
     */
    private void importSkin() {
        // 选择本地皮肤文件，导入后发送给服务器。
        Path selected = SkinFilePicker.choose(KEY_SKIN_PICK_TITLE);
        // A null path means no file was chosen; return quietly with no status message.
        if (selected == null) {
            return;
        }

        PlayerDollRenderer.ImportedSkin imported;
        try {
            imported = PlayerDollRenderer.importSkinFile(selected);
        } catch (IOException error) {
            // Logs the path and exception, then tells the player; nothing is sent, and the doll
            // keeps its old skin.
            LOGGER.warn("Failed to import display doll skin from {}", selected, error);
            this.sendStatus(class_2561.method_43471(KEY_SKIN_IMPORT_FAILED));
            return;
        }

        // Sends the imported bytes and slim flag for the doll at the handler's position; the
        // server side decides whether to apply them.
        ClientPlayNetworking.send(new PlayerDollMod.SkinDataPayload(
                this.field_2797.getPos(),
                imported.data(),
                imported.slim()
        ));

        // 客户端先在本地应用皮肤，让预览立即更新。
        DisplayDollBlockEntity blockEntity = this.getBlockEntity();
        // The block entity may be absent if the chunk is not loaded on the client; the payload is
        // still sent above.
        if (blockEntity != null) {
            blockEntity.setEmbeddedSkin(imported.data(), imported.slim());
        }

        this.sendStatus(class_2561.method_43469(KEY_SKIN_IMPORTED, selected.getFileName().toString()));
    }

    /**
     * Shows the message to the player with the extra formatting; it is silently dropped when there
     * is no client or no player.
     */
    private void sendStatus(class_2561 message) {
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(message.method_27661().method_27692(class_124.field_1068), true);
        }
    }

    /**
     * Left empty so only the panel drawn in method_25394 forms the background.
     */
    @Override
    public void method_52752(class_332 context) {
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        // 背景由 render 里的面板绘制完全接管，这里故意保持空白。
    }

    /**
     * Positions here use the layout constants without adding the panel origin, unlike
     * renderPanelBackground, which adds field_2776 and field_2800.
     */
    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        context.method_51439(this.field_22793, this.field_22785, 12, 5, 0xFFFFFF, false);
        context.method_51439(this.field_22793, class_2561.method_43471(KEY_NAME), FORM_X, NAME_LABEL_Y, 0xD0D8E0, false);
        context.method_51439(this.field_22793, class_2561.method_43471(KEY_NAME_TAG), NAME_TAG_LABEL_X, NAME_TAG_LABEL_Y, 0xD0D8E0, false);
        context.method_51439(this.field_22793, class_2561.method_43471(KEY_SIDE_HEIGHT), FORM_X, SIDE_HEIGHT_LABEL_Y, 0xD0D8E0, false);
        context.method_51439(this.field_22793, class_2561.method_43471(KEY_INVENTORY), this.field_25269, this.field_25270, 0xE6EDF3, false);
    }

    /**
     * Order matters: panel and preview first, then super (slots and items), then fields, then the
     * slider on top, then method_2380 last.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // 拖动滑条时只绘制滑条，跳过背景、预览和输入框。
        if (!this.draggingSlider) {
            this.renderPanelBackground(context);
            this.renderPlayerModelPreview(context);
            super.method_25394(context, mouseX, mouseY, delta);
            this.nameField.method_25394(context, mouseX, mouseY, delta);
            this.nameTagField.method_25394(context, mouseX, mouseY, delta);
        }
        this.renderSideHeightSlider(context, mouseX, mouseY);
        this.method_2380(context, mouseX, mouseY);
    }

    /**
     * The slider is checked before the text fields, so a click in the slider's hit band starts a
     * drag even where it overlaps other widgets; a click that lands in a field moves focus to that
     * field.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // 左键优先交给滑条处理。
        if (button == 0 && this.isOverSideHeightSlider(mouseX, mouseY)) {
            this.beginSideHeightDrag(mouseX);
            return true;
        }
        // A field that takes the click also becomes the focused element, which method_25404 and
        // method_25400 then test with method_25370.
        if (this.nameField.method_25402(mouseX, mouseY, button)) {
            this.method_25395(this.nameField);
            return true;
        }
        if (this.nameTagField.method_25402(mouseX, mouseY, button)) {
            this.method_25395(this.nameTagField);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * A drag that starts outside the slider only reaches a text field when that field is focused
     * and under the cursor.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // 拖动滑条时按鼠标位置更新偏移。
        if (this.draggingSlider && button == 0) {
            this.updateSideHeightFromMouse(mouseX);
            return true;
        }
        if (this.nameField.method_25370() && this.nameField.method_25405(mouseX, mouseY)) {
            return this.nameField.method_25403(mouseX, mouseY, button, deltaX, deltaY);
        }
        if (this.nameTagField.method_25370() && this.nameTagField.method_25405(mouseX, mouseY)) {
            return this.nameTagField.method_25403(mouseX, mouseY, button, deltaX, deltaY);
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && this.draggingSlider) {
            this.finishSideHeightDrag();
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * The two branches are the same; the name field is checked first, so if both report focus,
     * only the name field's branch runs.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 输入框有焦点时，回车提交表单，除 Esc 外的按键都留在输入框里。
        if (this.nameField.method_25370()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                this.submitForm();
                return true;
            }
            if (this.nameField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Keys the field did not use are still swallowed here, so they never reach the
            // screen's own key handling; only Escape falls through to super.
            if (keyCode != GLFW.GLFW_KEY_ESCAPE) {
                return true;
            }
        }
        if (this.nameTagField.method_25370()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                this.submitForm();
                return true;
            }
            if (this.nameTagField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
            if (keyCode != GLFW.GLFW_KEY_ESCAPE) {
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go only to a focused field, and only when that field accepts them;
     * otherwise super gets the character.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.nameField.method_25370() && this.nameField.method_25400(chr, modifiers)) {
            return true;
        }
        if (this.nameTagField.method_25370() && this.nameTagField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Sends up to two payloads, shows at most one status message, and then calls method_25419
     * whether or not anything changed.
     */
    private void submitForm() {
        // The name uses trim() and the tag uses strip(), so only the tag also drops non-ASCII
        // Unicode whitespace. For example, "  Steve " becomes "Steve" before the comparison.
        String name = this.nameField.method_1882().trim();
        String nameTag = this.nameTagField.method_1882().strip();
        boolean nameChanged = !name.equals(this.lastSentName);
        boolean nameTagChanged = !nameTag.equals(this.lastSentNameTag);

        // 只发送有变化的字段。
        if (nameChanged) {
            ClientPlayNetworking.send(new PlayerDollMod.DollPayload(this.field_2797.getPos(), name));
            this.lastSentName = name;
        }
        if (nameTagChanged) {
            ClientPlayNetworking.send(new PlayerDollMod.NameTagPayload(this.field_2797.getPos(), nameTag));
            this.lastSentNameTag = nameTag;
        }

        // When both fields changed, only the name tag message is shown; the name message shows
        // only when the tag is unchanged. An empty value is shown as a fixed placeholder word.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            if (nameTagChanged) {
                class_5250 message = class_2561.method_43469(
                        KEY_NAME_TAG_UPDATED,
                        class_2561.method_43470(nameTag.isEmpty() ? "默认" : nameTag).method_27692(class_124.field_1075)
                ).method_27692(class_124.field_1068);
                this.field_22787.field_1724.method_7353(message, true);
            } else if (nameChanged) {
                class_5250 message = class_2561.method_43469(
                        KEY_NAME_UPDATED,
                        class_2561.method_43470(name.isEmpty() ? "默认" : name).method_27692(class_124.field_1075)
                ).method_27692(class_124.field_1068);
                this.field_22787.field_1724.method_7353(message, true);
            }
        }

        this.method_25419();
    }

    /**
     * Returns "" when there is no client or world, or when the block at the handler's position is
     * not a DisplayDollBlockEntity.
     */
    private String resolveCurrentPlayerName() {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) {
            return "";
        }

        // Looks up the block entity directly instead of calling getBlockEntity, but the checks are
        // the same.
        if (this.field_22787.field_1687.method_8321(this.field_2797.getPos()) instanceof DisplayDollBlockEntity blockEntity) {
            String name = blockEntity.getProfile().getName();
            // 默认档案名按空名字显示。
            if (name == null || "T_alex".equals(name)) {
                return "";
            }
            return name;
        }

        return "";
    }

    /**
     * getNameTag's result is used as is, with no null check here.
     */
    private String resolveCurrentNameTag() {
        DisplayDollBlockEntity blockEntity = this.getBlockEntity();
        return blockEntity == null ? "" : blockEntity.getNameTag();
    }

    /**
     * Returns null when the client, the world, or a DisplayDollBlockEntity at the handler's
     * position is missing; every caller checks for null before use.
     */
    private DisplayDollBlockEntity getBlockEntity() {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) {
            return null;
        }
        if (this.field_22787.field_1687.method_8321(this.field_2797.getPos()) instanceof DisplayDollBlockEntity blockEntity) {
            return blockEntity;
        }
        return null;
    }

    /**
     * Falls back to 0, the slider's midpoint, when the block entity is missing, so the thumb is
     * drawn centered.
     */
    private float resolveSideYOffset() {
        DisplayDollBlockEntity blockEntity = this.getBlockEntity();
        return blockEntity == null ? 0.0f : blockEntity.getSideYOffset();
    }

    /**
     * Called on every drag event, so a single drag can send many payloads, each carrying the
     * clamped value.
     */
    private void setSideYOffset(float value) {
        // 先在本地更新，再同步给服务器。
        float clamped = class_3532.method_15363(value, -0.8f, 0.8f);
        DisplayDollBlockEntity blockEntity = this.getBlockEntity();
        if (blockEntity != null) {
            blockEntity.setSideYOffset(clamped);
        }
        // Sent even when the local block entity is missing.
        ClientPlayNetworking.send(new PlayerDollMod.DisplaySideOffsetPayload(this.field_2797.getPos(), clamped));
    }

    /**
     * Applies the click position at once, so a plain click without dragging jumps the offset to
     * that point.
     */
    private void beginSideHeightDrag(double mouseX) {
        this.draggingSlider = true;
        this.dragStartSideYOffset = this.resolveSideYOffset();
        this.updateSideHeightFromMouse(mouseX);
    }

    /**
     * Progress is the cursor's fraction across the slider width, clamped to 0..1; Math.max guards
     * a zero width.
     */
    private void updateSideHeightFromMouse(double mouseX) {
        PreviewArea area = this.getSideHeightSliderArea();
        // For example, with the left edge at panel x 144 and a width of 205, a cursor 102.5 pixels
        // in gives 0.5, which maps to offset 0. A cursor left of the bar gives 0, which maps to
        // -0.8.
        float progress = class_3532.method_15363(
                (float) (mouseX - area.left()) / Math.max(1.0f, area.width()),
                0.0f,
                1.0f
        );
        // Maps 0..1 linearly onto -0.8..0.8, the inverse of renderSideHeightSlider's (offset +
        // 0.8) / 1.6.
        this.setSideYOffset(class_3532.method_16439(progress, -0.8f, 0.8f));
    }

    private void finishSideHeightDrag() {
        this.draggingSlider = false;
    }

    /**
     * The first fill covers the whole screen; each later rectangle is drawn over it, so keep this
     * order.
     */
    private void renderPanelBackground(class_332 context) {
        // 全屏遮罩、面板边框、面板底色和标题栏。
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xCC000000);
        context.method_25294(this.field_2776 - 1, this.field_2800 - 1, this.field_2776 + this.field_2792 + 1, this.field_2800 + this.field_2779 + 1, COLOR_PANEL_BORDER);
        context.method_25294(this.field_2776, this.field_2800, this.field_2776 + this.field_2792, this.field_2800 + this.field_2779, COLOR_PANEL_BG);
        context.method_25294(this.field_2776 + 1, this.field_2800 + 1, this.field_2776 + this.field_2792 - 1, this.field_2800 + 18, COLOR_TITLE_BAR);

        // 预览区背景与边框，以及两个展示槽位。
        context.method_25294(this.field_2776 + PREVIEW_AREA_X, this.field_2800 + PREVIEW_AREA_Y, this.field_2776 + PREVIEW_AREA_X + PREVIEW_AREA_WIDTH, this.field_2800 + PREVIEW_AREA_Y + PREVIEW_AREA_HEIGHT, COLOR_PREVIEW_BG);
        context.method_49601(this.field_2776 + PREVIEW_AREA_X, this.field_2800 + PREVIEW_AREA_Y, PREVIEW_AREA_WIDTH, PREVIEW_AREA_HEIGHT, COLOR_PREVIEW_FRAME);
        this.drawSlotBackground(context, this.field_2776 + SIDE_SLOT_X, this.field_2800 + SIDE_SLOT_Y);
        this.drawSlotBackground(context, this.field_2776 + HEAD_SLOT_X, this.field_2800 + HEAD_SLOT_Y);

        // 玩家背包三行和快捷栏。
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.drawSlotBackground(context, this.field_2776 + INVENTORY_LEFT + column * 18, this.field_2800 + INVENTORY_TOP + row * 18);
            }
        }
        for (int column = 0; column < 9; ++column) {
            this.drawSlotBackground(context, this.field_2776 + INVENTORY_LEFT + column * 18, this.field_2800 + HOTBAR_TOP);
        }
    }

    /**
     * Draws nothing when the block entity is missing, leaving only the preview frame.
     */
    private void renderPlayerModelPreview(class_332 context) {
        DisplayDollBlockEntity blockEntity = this.getBlockEntity();
        if (blockEntity == null) {
            return;
        }

        PlayerDollRenderer.ResolvedSkin skin = PlayerDollRenderer.resolveSkin(
                blockEntity.getProfile(),
                blockEntity.getCustomSkinUrl(),
                blockEntity.isCustomSkinSlim(),
                blockEntity.getCustomSkinData()
        );
        // Called before the pose is applied, so a slim or wide skin switch rebuilds the model
        // first.
        this.ensurePreviewModel(skin.slimModel());
        PlayerDollPose pose = blockEntity.getPose();

        // 模型绘制裁剪在预览区内。
        PreviewArea area = new PreviewArea(
                this.field_2776 + PREVIEW_AREA_X,
                this.field_2800 + PREVIEW_AREA_Y,
                this.field_2776 + PREVIEW_AREA_X + PREVIEW_AREA_WIDTH,
                this.field_2800 + PREVIEW_AREA_Y + PREVIEW_AREA_HEIGHT
        );

        context.method_44379(area.left(), area.top(), area.right(), area.bottom());

        context.method_51448().method_22903();
        // 把模型移到预览区中央，并转到固定的预览视角。
        context.method_51448().method_46416(area.centerX(), area.centerY() - 24.0f, 120.0f);
        // Negative Z scale flips depth; the model origin sits 24 pixels above the preview center,
        // at panel x 71, y 68.
        context.method_51448().method_22905(PREVIEW_SCALE, PREVIEW_SCALE, -PREVIEW_SCALE);
        context.method_51448().method_22907(new Quaternionf().rotationY((float) Math.toRadians(PREVIEW_YAW)));
        context.method_51448().method_22907(new Quaternionf().rotationX((float) Math.toRadians(PREVIEW_PITCH)));
        context.method_51448().method_46416(0.0f, PREVIEW_OFFSET_Y, 0.0f);

        // The doll's own rotation, root pose and limb pose are applied after the fixed preview
        // view, so the preview shows the doll as posed in the world.
        PlayerDollRenderer.applyModelRotation(context.method_51448(), pose);
        PlayerDollRenderer.applyRootPose(context.method_51448(), pose);
        PlayerDollRenderer.applyPose(this.previewModel, pose, skin.slimModel());

        class_308.method_34742();
        // A null cape texture is passed when the doll hides its cape, even if the skin has one.
        class_2960 capeTexture = blockEntity.isCapeVisible() ? skin.capeTexture() : null;
        float capeSwing = PlayerDollRenderer.computeCapeSwing(class_310.method_1551().method_60646().method_60637(false), 0.0, 0.0, 0.0);
        PlayerDollRenderer.renderModel(this.previewModel, context.method_51448(), context.method_51450(), 15728880, class_4608.field_21444, skin.texture(), capeTexture, capeSwing);
        context.method_51452();
        context.method_51448().method_22909();

        context.method_44380();
        class_308.method_24211();
    }

    /**
     * Rebuilding only on a change keeps one model across frames instead of creating one per frame.
     */
    private void ensurePreviewModel(boolean slimModel) {
        if (this.previewModel == null || this.previewSlimModel != slimModel) {
            this.previewSlimModel = slimModel;
            this.previewModel = PlayerDollRenderer.createPlayerModel(slimModel);
        }
    }

    private void renderSideHeightSlider(class_332 context, int mouseX, int mouseY) {
        PreviewArea area = this.getSideHeightSliderArea();
        // Inverse of updateSideHeightFromMouse: offset -0.8 gives 0, 0 gives 0.5, and 0.8 gives 1.
        float progress = (this.resolveSideYOffset() - -0.8f) / 1.6f;
        boolean hovered = this.isOverSideHeightSlider(mouseX, mouseY);
        this.renderHorizontalSlider(context, area, progress, this.draggingSlider || hovered);
    }

    /**
     * Shares PreviewArea with the preview just for its bounds and center math; the area is 205 by
     * 10 pixels at panel position 144, 96.
     */
    private PreviewArea getSideHeightSliderArea() {
        return new PreviewArea(
                this.field_2776 + FORM_X,
                this.field_2800 + SIDE_HEIGHT_SLIDER_Y,
                this.field_2776 + FORM_X + SIDE_HEIGHT_SLIDER_WIDTH,
                this.field_2800 + SIDE_HEIGHT_SLIDER_Y + SIDE_HEIGHT_SLIDER_HEIGHT
        );
    }

    private boolean isOverSideHeightSlider(double mouseX, double mouseY) {
        PreviewArea area = this.getSideHeightSliderArea();
        // The hit band runs from centerY - 8 to centerY + 8, so it is 16 pixels tall, taller than
        // the 10-pixel area. Left is inclusive and right is exclusive.
        int hitTop = area.centerY() - SLIDER_THUMB_RADIUS - 3;
        int hitBottom = area.centerY() + SLIDER_THUMB_RADIUS + 3;
        return mouseX >= area.left() && mouseX < area.right() && mouseY >= hitTop && mouseY < hitBottom;
    }

    /**
     * Layers, in order: shadow, full track, filled part up to the thumb, then the thumb on top.
     */
    private void renderHorizontalSlider(class_332 context, PreviewArea area, float progress, boolean active) {
        int centerY = area.centerY();
        int trackTop = centerY - SLIDER_RAIL_SIZE / 2;
        int trackBottom = trackTop + SLIDER_RAIL_SIZE;
        // The thumb centre is rounded to a whole pixel; progress 0 places it exactly on the left
        // edge.
        int thumbX = Math.round(class_3532.method_48781(progress, area.left(), area.right()));
        fillRoundedRect(context, area.left(), trackTop - 1, area.right(), trackBottom + 1, 3, SLIDER_SHADOW);
        fillRoundedRect(context, area.left(), trackTop, area.right(), trackBottom, 2, SLIDER_TRACK);
        // At progress 0, thumbX equals left, so fillRoundedRect returns early and no fill is
        // drawn.
        fillRoundedRect(context, area.left(), trackTop, thumbX, trackBottom, 2, SLIDER_FILL);
        this.renderSliderThumb(context, thumbX, centerY, active);
    }

    private void renderSliderThumb(class_332 context, int centerX, int centerY, boolean active) {
        // 阴影、滑块和中心点。
        fillCircle(context, centerX + 1, centerY + 1, SLIDER_THUMB_RADIUS + 1, SLIDER_SHADOW);
        fillCircle(context, centerX, centerY, SLIDER_THUMB_RADIUS, active ? SLIDER_THUMB_ACTIVE : SLIDER_THUMB);
        fillCircle(context, centerX, centerY, 1, SLIDER_FILL);
    }

    /**
     * Draws an 18 by 18 border, then a 16 by 16 inner square, so adjacent slots 18 pixels apart
     * share no pixels.
     */
    private static void drawSlotBackground(class_332 context, int x, int y) {
        // 物品格描边和底色。
        context.method_25294(x - 1, y - 1, x + 17, y + 17, COLOR_SLOT_BORDER);
        context.method_25294(x, y, x + 16, y + 16, COLOR_SLOT_BG);
    }

    /**
     * Draws the disc row by row as 1-pixel-tall rectangles. For radius 5, row offset 3 gives
     * floor(sqrt(16)) = 4, covering centerX - 4 to centerX + 4. Rows at ±radius are a single
     * pixel.
     */
    private static void fillCircle(class_332 context, int centerX, int centerY, int radius, int color) {
        for (int offsetY = -radius; offsetY <= radius; ++offsetY) {
            int halfWidth = (int) Math.floor(Math.sqrt(radius * radius - offsetY * offsetY));
            context.method_25294(centerX - halfWidth, centerY + offsetY, centerX + halfWidth + 1, centerY + offsetY + 1, color);
        }
    }

    /**
     * Empty or inverted rectangles draw nothing.
     */
    private static void fillRoundedRect(class_332 context, int left, int top, int right, int bottom, int radius, int color) {
        if (right <= left || bottom <= top) {
            return;
        }
        // The radius is capped at half the smaller side; a 5-pixel-tall rail gives 5 / 2 = 2, so
        // the shadow's 3 is kept only because its height is 7.
        int clampedRadius = class_3532.method_15340(radius, 0, Math.min(right - left, bottom - top) / 2);
        if (clampedRadius <= 0) {
            context.method_25294(left, top, right, bottom, color);
            return;
        }

        // Two overlapping cross bars fill everything except the four corners, which the circles
        // round off.
        context.method_25294(left + clampedRadius, top, right - clampedRadius, bottom, color);
        context.method_25294(left, top + clampedRadius, right, bottom - clampedRadius, color);
        fillCircle(context, left + clampedRadius, top + clampedRadius, clampedRadius, color);
        // Right and bottom circle centres sit one pixel further in because fillCircle's right and
        // bottom edges are inclusive.
        fillCircle(context, right - clampedRadius - 1, top + clampedRadius, clampedRadius, color);
        fillCircle(context, left + clampedRadius, bottom - clampedRadius - 1, clampedRadius, color);
        fillCircle(context, right - clampedRadius - 1, bottom - clampedRadius - 1, clampedRadius, color);
    }

    /**
     * An empty string passes. Beyond letters and digits, only _ : - / . ? & = % are accepted.
     */
    private static boolean isValidPlayerNameText(String text) {
        for (int i = 0; i < text.length(); ++i) {
            char current = text.charAt(i);
            if (Character.isLetterOrDigit(current) || current == '_' || current == ':' || current == '-' || current == '/' || current == '.' || current == '?' || current == '&' || current == '=' || current == '%') {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Null passes; any ISO control character, such as a newline or tab, rejects the whole edit.
     */
    private static boolean isValidNameTagText(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); ++i) {
            if (Character.isISOControl(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Edges use left and top inclusive and right and bottom exclusive; the centers use integer
     * division, so a width of 110 gives an offset of 55.
     */
    private record PreviewArea(int left, int top, int right, int bottom) {
        int width() {
            return this.right - this.left;
        }

        int height() {
            return this.bottom - this.top;
        }

        int centerX() {
            return this.left + this.width() / 2;
        }

        int centerY() {
            return this.top + this.height() / 2;
        }
    }
}
