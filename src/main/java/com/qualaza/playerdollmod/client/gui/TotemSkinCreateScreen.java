/*
 * Builds a new totem skin from either an imported PNG or a player ID, shows it as a rotatable,
 * zoomable item preview, and adds it to the shared TotemSkinStore on confirm. Typing in the
 * player-ID field only records pendingPlayerId and a deadline. After that deadline, method_25393
 * copies the value into committedPlayerId and clears candidateSource. resolvePreviewSkin keys its
 * cached candidate on a source string, so the store is asked for a new skin only when that key
 * changes. Importing a file wipes the player-ID state, so the file source wins. The preview pushes
 * a temporary skin and yaw into global renderer state around one item draw and clears both
 * afterwards.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.totem.TotemDollRenderer;
import com.qualaza.playerdollmod.totem.TotemSkin;
import com.qualaza.playerdollmod.totem.TotemSkinStore;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;

/**
 * 新增图腾皮肤对话框。玩家选择一种皮肤来源：
 * <ul>
 *     <li>导入：调用系统文件对话框选择一张 PNG，直接作为自定义皮肤；</li>
 *     <li>玩家 ID：输入玩家名，使用其在线皮肤。</li>
 * </ul>
 * 皮肤以 3D 物品预览展示（鼠标拖拽可旋转、滚轮可缩放），玩家 ID 输入采用防抖，避免每键一次解析。
 */
public class TotemSkinCreateScreen extends class_437 {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int WINDOW_WIDTH = 268;
    private static final int WINDOW_HEIGHT = 246;
    private static final int WINDOW_INSET = 12;
    /**
     * 268 - 2 * 12 = 244; the preview area and the action row share this width.
     */
    private static final int FIELD_WIDTH = WINDOW_WIDTH - WINDOW_INSET * 2;
    private static final int FIELD_HEIGHT = 18;

    /**
     * Offsets from windowY, stacked top to bottom: the preview spans 158 to 214, and the 18-high
     * button row at 218 ends at 236, inside the 246-high window.
     */
    private static final int NAME_LABEL_Y = 26;
    private static final int NAME_FIELD_Y = 38;
    private static final int PLAYER_LABEL_Y = 60;
    private static final int PLAYER_FIELD_Y = 72;
    private static final int IMPORT_BUTTON_Y = 96;
    private static final int ACTIONS_LABEL_Y = 120;
    private static final int ACTIONS_ROW_Y = 132;
    private static final int PREVIEW_TOP = 158;
    private static final int PREVIEW_HEIGHT = 56;
    private static final int BUTTON_ROW_Y = 218;

    /**
     * Each scroll notch moves zoom by 0.3, so from the default 3.4 it takes nine notches to reach
     * the 6.0 cap.
     */
    private static final float PREVIEW_MIN_ZOOM = 1.8F;
    private static final float PREVIEW_MAX_ZOOM = 6.0F;
    private static final float PREVIEW_DEFAULT_ZOOM = 3.4F;
    /** 默认以正面朝向预览。 */
    private static final float PREVIEW_DEFAULT_YAW = 0.0F;
    /**
     * Yaw added per unit of horizontal drag delta.
     */
    private static final float PREVIEW_DRAG_SENSITIVITY = 1.6F;
    /** 玩家 ID 输入静止该时长后才发起解析，避免每键触发一次解析。 */
    private static final long PLAYER_ID_DEBOUNCE_MS = 600L;

    private static final int COLOR_BACKDROP = 0x99000000;
    private static final int COLOR_PANEL_FILL = 0xF0131820;
    private static final int COLOR_PANEL_BORDER = 0xFF3C4653;
    private static final int COLOR_PREVIEW_FILL = 0x6605080C;
    private static final int COLOR_TEXT_DIM = 0xFF8FA0B0;
    private static final int COLOR_LABEL = 0xFFD0D8E0;
    private static final int COLOR_ACCENT = 0xFFF7C35A;
    private static final int COLOR_STATUS = 0xFF9BD4FF;
    private static final int COLOR_ERROR = 0xFFFF7777;

    private final class_437 parent;
    /**
     * The one item stack drawn by renderPreview while the candidate skin is pushed onto the store.
     */
    private final class_1799 totemStack = new class_1799(class_1802.field_8288);

    private class_342 nameField;
    private class_342 playerIdField;

    /**
     * pendingName and pendingPlayerId mirror the fields on every keystroke and are written back in
     * method_25426, so text survives a re-init. committedPlayerId is the debounced ID that
     * actually drives the preview.
     */
    private String pendingName = "";
    private String pendingPlayerId = "";
    private String committedPlayerId = "";
    /**
     * Earliest time in epoch milliseconds at which pendingPlayerId may be committed.
     */
    private long pendingPlayerIdAtMs;

    @Nullable
    private Path skinFile;
    /**
     * Cached result for candidateSource, which is either "file:" plus the path or "player:" plus
     * the ID. Setting candidateSource to "" forces the next resolve to rebuild the candidate.
     */
    @Nullable
    private TotemSkin candidate;
    private String candidateSource = "";
    private TotemSkin.Actions pendingActions = TotemSkin.Actions.NONE;
    private List<TotemActionPicker.Box> actionBoxes = List.of();

    private float previewYaw = PREVIEW_DEFAULT_YAW;
    private float previewZoom = PREVIEW_DEFAULT_ZOOM;
    private boolean draggingPreview;

    private class_2561 statusMessage = class_2561.method_43473();
    private int statusColor = COLOR_STATUS;

    private int windowX;
    private int windowY;

    /** @param parent 关闭后返回的界面。 */
    public TotemSkinCreateScreen(class_437 parent) {
        super(class_2561.method_43471("playerdollmod.totem.create.title"));
        this.parent = parent;
    }

    public void method_52752(class_332 context) {
        // 不绘制原版背景，遮罩在 method_25394 中自行绘制。
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // 不绘制原版背景，遮罩在 method_25394 中自行绘制。
    }

    /**
     * Re-centres the window and rebuilds every widget from the pending fields. Positions depend on
     * windowX and windowY, so they must be set first.
     */
    protected void method_25426() {
        windowX = (this.field_22789 - WINDOW_WIDTH) / 2;
        windowY = (this.field_22790 - WINDOW_HEIGHT) / 2;

        nameField = new class_342(this.field_22793, windowX + WINDOW_INSET, windowY + NAME_FIELD_Y, FIELD_WIDTH, FIELD_HEIGHT, class_2561.method_43473());
        // Names are capped at 48 characters and player IDs at 64, matching the upper bound of the
        // ID pattern in resolvePreviewSkin.
        nameField.method_1880(48);
        nameField.method_47404(class_2561.method_43471("playerdollmod.totem.create.name_hint"));
        nameField.method_1852(pendingName);
        nameField.method_1863(text -> pendingName = text);
        nameField.method_25365(true);
        this.method_25429(nameField);
        this.method_48265(nameField);

        playerIdField = new class_342(this.field_22793, windowX + WINDOW_INSET, windowY + PLAYER_FIELD_Y, FIELD_WIDTH, FIELD_HEIGHT, class_2561.method_43473());
        playerIdField.method_1880(64);
        playerIdField.method_47404(class_2561.method_43471("playerdollmod.totem.create.player_hint"));
        playerIdField.method_1852(pendingPlayerId);
        // Each keystroke pushes the deadline 600 ms forward. Typing "Steve" quickly therefore
        // commits once, 600 ms after the last key.
        playerIdField.method_1863(text -> {
            pendingPlayerId = text;
            pendingPlayerIdAtMs = System.currentTimeMillis() + PLAYER_ID_DEBOUNCE_MS;
        });
        this.method_25429(playerIdField);

        actionBoxes = TotemActionPicker.layout(this.field_22793, windowX + WINDOW_INSET, windowY + ACTIONS_ROW_Y, FIELD_WIDTH);

        // The import button is 90 wide. The status text is drawn at offset 108 to its right, on
        // the same row.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("playerdollmod.totem.create.import"), button -> openSkinFileDialog())
                .method_46434(windowX + WINDOW_INSET, windowY + IMPORT_BUTTON_Y, 90, FIELD_HEIGHT)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("playerdollmod.totem.create.cancel"), button -> this.method_25419())
                .method_46434(windowX + WINDOW_INSET, windowY + BUTTON_ROW_Y, 116, FIELD_HEIGHT)
                .method_46431());
        // Right-aligned: 268 - 12 - 116 puts the confirm button at offset 140, leaving an 8-pixel
        // gap after the 116-wide cancel button.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("playerdollmod.totem.create.confirm"), button -> confirm())
                .method_46434(windowX + WINDOW_WIDTH - WINDOW_INSET - 116, windowY + BUTTON_ROW_Y, 116, FIELD_HEIGHT)
                .method_46431());
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The trimmed value is compared, so adding spaces never re-resolves. The deadline check
        // keeps partial IDs from being looked up mid-typing.
        if (!committedPlayerId.equals(pendingPlayerId.trim()) && System.currentTimeMillis() >= pendingPlayerIdAtMs) {
            committedPlayerId = pendingPlayerId.trim();
            // 玩家 ID 变化：强制重新解析候选皮肤。
            candidateSource = "";
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background hooks draw nothing, so this full-screen backdrop is the only dimming.
        context.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_BACKDROP);

        TotemGuiUtil.drawRoundedPanel(context, windowX, windowY, windowX + WINDOW_WIDTH, windowY + WINDOW_HEIGHT, 10, 1, COLOR_PANEL_BORDER, COLOR_PANEL_FILL);
        context.method_27534(this.field_22793, this.field_22785, windowX + WINDOW_WIDTH / 2, windowY + 10, COLOR_ACCENT);

        context.method_51439(this.field_22793, class_2561.method_43471("playerdollmod.totem.create.name_label"), windowX + WINDOW_INSET, windowY + NAME_LABEL_Y, COLOR_LABEL, false);
        context.method_51439(this.field_22793, class_2561.method_43471("playerdollmod.totem.create.player_label"), windowX + WINDOW_INSET, windowY + PLAYER_LABEL_Y, COLOR_LABEL, false);
        context.method_51439(this.field_22793, class_2561.method_43471("playerdollmod.totem.actions_label"), windowX + WINDOW_INSET, windowY + ACTIONS_LABEL_Y, COLOR_LABEL, false);
        TotemActionPicker.render(context, this.field_22793, actionBoxes, pendingActions, mouseX, mouseY);

        renderPreview(context);

        if (!statusMessage.getString().isEmpty()) {
            // 108 + 148 = 256 = 268 - 12, so long messages are cut at the window's inner right
            // edge.
            context.method_51439(this.field_22793, TotemGuiUtil.fitText(this.field_22793, statusMessage, 148), windowX + 108, windowY + IMPORT_BUTTON_Y + 5, statusColor, false);
        }

        // Buttons are drawn by the superclass. The two text fields are drawn explicitly after it,
        // above the panel.
        super.method_25394(context, mouseX, mouseY, delta);

        if (nameField != null) {
            nameField.method_25394(context, mouseX, mouseY, delta);
        }
        if (playerIdField != null) {
            playerIdField.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Fills the rounded preview box, then draws the candidate, or a placeholder message when there
     * is no source.
     */
    private void renderPreview(class_332 context) {
        int left = windowX + WINDOW_INSET;
        int right = windowX + WINDOW_WIDTH - WINDOW_INSET;
        int top = windowY + PREVIEW_TOP;
        int bottom = top + PREVIEW_HEIGHT;
        TotemGuiUtil.fillRoundedRect(context, left, top, right, bottom, 6, COLOR_PREVIEW_FILL);

        int centerX = (left + right) / 2;
        int centerY = (top + bottom) / 2;
        TotemSkin previewSkin = resolvePreviewSkin();
        if (previewSkin == null) {
            context.method_27534(this.field_22793, TotemGuiUtil.fitText(this.field_22793, class_2561.method_43471("playerdollmod.totem.create.preview_empty"), (right - left) - 12), centerX, centerY - 4, COLOR_TEXT_DIM);
            return;
        }

        TotemSkinStore store = TotemSkinStore.getInstance();
        // 应用待选的能力集合，让预览立即反映出开关效果。
        store.pushPreview(previewSkin.withActions(pendingActions));
        TotemDollRenderer.pushGuiPreviewYaw(previewYaw);
        try {
            context.method_51448().method_22903();
            // Translate to the centre, scale, then translate back, so scaling happens about the
            // centre. The item drawn at centre minus 8 on each axis stays centred at every zoom.
            context.method_51448().method_46416(centerX, centerY, 0.0F);
            context.method_51448().method_22905(previewZoom, previewZoom, 1.0F);
            context.method_51448().method_46416(-centerX, -centerY, 0.0F);
            context.method_51427(totemStack, centerX - 8, centerY - 8);
            context.method_51452();
            context.method_51448().method_22909();
        } finally {
            TotemDollRenderer.clearGuiPreviewYaw();
            store.clearPreview();
        }

        // While the store is still fetching the skin, a loading hint appears near the bottom of
        // the box.
        if (store.isResolving(previewSkin)) {
            context.method_27534(this.field_22793, TotemGuiUtil.fitText(this.field_22793, class_2561.method_43471("playerdollmod.totem.create.loading"), (right - left) - 12), centerX, bottom - 12, COLOR_TEXT_DIM);
        }
    }

    /**
     * 计算当前对话框应预览的候选皮肤。导入优先于玩家 ID；候选在来源变化时重建，
     * 同一来源在多帧间保持不变。名称字段实时覆盖预览名称。
     */
    @Nullable
    private TotemSkin resolvePreviewSkin() {
        // An imported file always takes priority over a committed player ID.
        String source = skinFile != null
                ? ("file:" + skinFile)
                : (committedPlayerId.isEmpty() ? "" : ("player:" + committedPlayerId));
        // With no source, the cache is reset so a later source always triggers a fresh build.
        if (source.isEmpty()) {
            candidate = null;
            candidateSource = "";
            return null;
        }
        // The rebuild and any status change happen only when the key changes, so a failure message
        // is set once and stays. It does not repeat every frame.
        if (!source.equals(candidateSource)) {
            candidateSource = source;
            candidate = null;
            TotemSkinStore store = TotemSkinStore.getInstance();
            if (skinFile != null) {
                try {
                    // On IOException, candidate stays null but candidateSource keeps the key, so
                    // the same file is not retried until the source changes.
                    candidate = store.createCustomSkin(skinFile, null);
                } catch (IOException error) {
                    setStatus(class_2561.method_43470(String.valueOf(error.getMessage())), COLOR_ERROR);
                }
            } else if (committedPlayerId.matches("[A-Za-z0-9_]{1,64}")) {
                candidate = store.createPlayerSkin(committedPlayerId, null);
                // Clears any earlier error once a valid ID is accepted.
                setStatus(class_2561.method_43473(), COLOR_STATUS);
            } else {
                setStatus(class_2561.method_43471("playerdollmod.totem.create.invalid_id"), COLOR_ERROR);
            }
        }
        if (candidate == null) {
            return null;
        }
        // The name is read live each frame without touching the cache. A blank name keeps the
        // candidate's own name.
        String name = nameField == null ? "" : nameField.method_1882().trim();
        return name.isEmpty() ? candidate : candidate.withName(name);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. Action toggles are checked before the preview, so
        // a click on a toggle never starts a drag.
        if (button == 0) {
            String actionId = TotemActionPicker.hit(actionBoxes, mouseX, mouseY);
            if (actionId != null) {
                pendingActions = TotemActionPicker.toggle(pendingActions, actionId);
                return true;
            }
            if (isInsidePreview(mouseX, mouseY)) {
                draggingPreview = true;
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingPreview) {
            // A rightward drag of 10 adds 16 to the yaw before the result passes through
            // method_15393.
            previewYaw = class_3532.method_15393((float) (previewYaw + deltaX * PREVIEW_DRAG_SENSITIVITY));
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any release ends a drag and is consumed, whichever button was pressed.
        if (draggingPreview) {
            draggingPreview = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0 && isInsidePreview(mouseX, mouseY)) {
            // From 3.4, one notch up gives 3.7. The result passes through method_15363 with the
            // min and max zoom bounds.
            previewZoom = class_3532.method_15363((float) (previewZoom + verticalAmount * 0.3), PREVIEW_MIN_ZOOM, PREVIEW_MAX_ZOOM);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        // Without a client reference, closing does nothing and the dialog stays shown.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    private boolean isInsidePreview(double mouseX, double mouseY) {
        return TotemGuiUtil.isInside(mouseX, mouseY, windowX + WINDOW_INSET, windowY + PREVIEW_TOP, FIELD_WIDTH, PREVIEW_HEIGHT);
    }

    private void setStatus(class_2561 message, int color) {
        this.statusMessage = message;
        this.statusColor = color;
    }

    /** 将候选皮肤加入皮肤列表，然后返回上级界面。 */
    private void confirm() {
        // 防抖期内确认：先提交输入框中的玩家 ID。
        if (!committedPlayerId.equals(pendingPlayerId.trim())) {
            committedPlayerId = pendingPlayerId.trim();
            candidateSource = "";
        }
        // This may rebuild the candidate and set an error status. A null result leaves the dialog
        // open with the need-source message.
        TotemSkin skin = resolvePreviewSkin();
        if (skin == null) {
            setStatus(class_2561.method_43471("playerdollmod.totem.create.need_source"), COLOR_ERROR);
            return;
        }
        TotemSkinStore.getInstance().addSkin(skin.withActions(pendingActions));
        this.method_25419();
    }

    /**
     * 用系统文件对话框选择一张 PNG，校验后作为自定义皮肤。选择取消时本方法无副作用。
     */
    private void openSkinFileDialog() {
        String selected;
        // The stack frame holding the filter pattern is freed when the try block exits, after the
        // dialog call has returned.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer patterns = stack.mallocPointer(1);
            patterns.put(stack.UTF8("*.png"));
            // flip sets the limit to the single pattern written, so the dialog reads exactly one
            // filter.
            patterns.flip();
            selected = TinyFileDialogs.tinyfd_openFileDialog(class_2561.method_43471("playerdollmod.totem.create.pick_title").getString(), "", patterns, "PNG", false);
        } catch (Throwable error) {
            LOGGER.warn("打开皮肤文件对话框失败", error);
            setStatus(class_2561.method_43471("playerdollmod.totem.create.pick_failed"), COLOR_ERROR);
            return;
        }
        // A null or blank result is treated as a cancel and changes nothing.
        if (selected == null || selected.isBlank()) {
            return;
        }
        Path path = Path.of(selected);
        try {
            // Validation runs before any state changes, so a rejected file leaves the previous
            // source and preview intact.
            TotemSkinStore.validateSkinFile(path);
        } catch (IOException error) {
            setStatus(class_2561.method_43470(String.valueOf(error.getMessage())), COLOR_ERROR);
            return;
        }
        // Every player-ID field is cleared, both text and committed, so a later debounce cannot
        // bring the player source back. The cleared candidateSource forces a rebuild from the
        // file.
        this.skinFile = path;
        // 导入优先：清空玩家 ID 来源。
        pendingPlayerId = "";
        if (playerIdField != null) {
            playerIdField.method_1852("");
        }
        committedPlayerId = "";
        candidate = null;
        candidateSource = "";
        setStatus(class_2561.method_43469("playerdollmod.totem.create.imported", path.getFileName().toString()), COLOR_STATUS);
    }
}
