/*
 * Edits an existing totem skin in a centred card with a fixed-zoom preview, action toggles, a name
 * field and two hand-drawn buttons. Changes stay in pendingName and pendingActions until save
 * writes them to the store by skin id; delete removes by id. Both actions then return to the
 * parent screen. The buttons are hit-tested and drawn here rather than added as widgets.
 * pressedButton and pressedAtMs drive a brief flash after a click, and Enter or keypad Enter
 * triggers save.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.totem.TotemSkin;
import com.qualaza.playerdollmod.totem.TotemSkinStore;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * 图腾皮肤管理对话框，以居中悬浮卡片形式呈现，包含：
 * <ul>
 *     <li>顶部 3D 物品预览；</li>
 *     <li>能力开关；</li>
 *     <li>可编辑的显示名称文本框；</li>
 *     <li>点击即生效的按钮：保存 / 删除。</li>
 * </ul>
 * 按钮悬停高亮、按压闪光，Enter / Numpad Enter 键被映射为保存。
 */
public class TotemSkinManageScreen extends class_437 {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 216;
    private static final int WINDOW_INSET = 12;
    /**
     * 240 - 24 = 216, used for the preview, the action row, the name field and the status line.
     */
    private static final int FIELD_WIDTH = WINDOW_WIDTH - WINDOW_INSET * 2;
    private static final int FIELD_HEIGHT = 18;

    private static final int PREVIEW_TOP = 26;
    private static final int PREVIEW_HEIGHT = 54;
    private static final float PREVIEW_ZOOM = 4.0F;

    private static final int ACTIONS_LABEL_Y = 88;
    private static final int ACTIONS_ROW_Y = 100;
    private static final int NAME_LABEL_Y = 126;
    private static final int NAME_FIELD_Y = 138;
    private static final int BUTTON_ROW_Y = 166;
    /**
     * (240 - 24 - 8) / 2 = 104 each, leaving an 8-pixel gap between the two buttons.
     */
    private static final int BUTTON_WIDTH = (WINDOW_WIDTH - WINDOW_INSET * 2 - 8) / 2;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_RADIUS = 5;
    /**
     * 166 + 18 + 8 = 192, below the buttons and inside the 216-high window.
     */
    private static final int STATUS_Y = BUTTON_ROW_Y + BUTTON_HEIGHT + 8;
    /**
     * How long a clicked button keeps its pressed look.
     */
    private static final long PRESS_FEEDBACK_MS = 160L;

    private static final int COLOR_BACKDROP = 0x99000000;
    private static final int COLOR_PANEL_FILL = 0xF0131820;
    private static final int COLOR_PANEL_BORDER = 0xFF3C4653;
    private static final int COLOR_PREVIEW_FILL = 0x6605080C;
    private static final int COLOR_LABEL = 0xFFD0D8E0;
    private static final int COLOR_ACCENT = 0xFFF7C35A;
    private static final int COLOR_ERROR = 0xFFFF7777;
    private static final int COLOR_DELETE = 0xFFE35D6A;
    private static final int COLOR_DELETE_FILL = 0xFF3A1D22;

    /** 本对话框的操作按钮。 */
    private enum Button { SAVE, DELETE }

    private final class_437 parent;
    private final TotemSkin skin;
    private final class_1799 totemStack = new class_1799(class_1802.field_8288);

    private class_342 nameField;
    private String pendingName;
    private TotemSkin.Actions pendingActions;
    private List<TotemActionPicker.Box> actionBoxes = List.of();
    private class_2561 statusMessage = class_2561.method_43473();

    @Nullable
    private Button pressedButton;
    private long pressedAtMs;

    private int windowX;
    private int windowY;

    public TotemSkinManageScreen(class_437 parent, TotemSkin skin) {
        super(class_2561.method_43471("playerdollmod.totem.manage.title"));
        this.parent = parent;
        this.skin = skin;
        // Pending values start from the stored skin, so saving without edits writes back the same
        // name and actions.
        this.pendingName = skin.name();
        this.pendingActions = skin.actions();
    }

    public void method_52752(class_332 context) {
        // 不绘制原版背景，遮罩在 method_25394 中自行绘制。
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // 不绘制原版背景，遮罩在 method_25394 中自行绘制。
    }

    /**
     * Widgets are rebuilt from pendingName, so the typed name survives a re-init.
     */
    protected void method_25426() {
        windowX = (this.field_22789 - WINDOW_WIDTH) / 2;
        windowY = (this.field_22790 - WINDOW_HEIGHT) / 2;

        nameField = new class_342(this.field_22793, windowX + WINDOW_INSET, windowY + NAME_FIELD_Y, FIELD_WIDTH, FIELD_HEIGHT, class_2561.method_43473());
        nameField.method_1880(48);
        nameField.method_1852(pendingName);
        nameField.method_1863(text -> pendingName = text);
        nameField.method_25365(true);
        this.method_25429(nameField);
        this.method_48265(nameField);

        actionBoxes = TotemActionPicker.layout(this.field_22793, windowX + WINDOW_INSET, windowY + ACTIONS_ROW_Y, FIELD_WIDTH);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_BACKDROP);

        TotemGuiUtil.drawRoundedPanel(context, windowX, windowY, windowX + WINDOW_WIDTH, windowY + WINDOW_HEIGHT, 10, 1, COLOR_PANEL_BORDER, COLOR_PANEL_FILL);
        context.method_27534(this.field_22793, this.field_22785, windowX + WINDOW_WIDTH / 2, windowY + 10, COLOR_ACCENT);

        renderPreview(context);

        context.method_51439(this.field_22793, class_2561.method_43471("playerdollmod.totem.actions_label"), windowX + WINDOW_INSET, windowY + ACTIONS_LABEL_Y, COLOR_LABEL, false);
        TotemActionPicker.render(context, this.field_22793, actionBoxes, pendingActions, mouseX, mouseY);
        context.method_51439(this.field_22793, class_2561.method_43471("playerdollmod.totem.manage.name_label"), windowX + WINDOW_INSET, windowY + NAME_LABEL_Y, COLOR_LABEL, false);

        renderButton(context, Button.SAVE, mouseX, mouseY, class_2561.method_43471("playerdollmod.totem.manage.save"), COLOR_ACCENT, 0xFF3A2F14);
        renderButton(context, Button.DELETE, mouseX, mouseY, class_2561.method_43471("playerdollmod.totem.manage.delete"), COLOR_DELETE, COLOR_DELETE_FILL);

        if (!statusMessage.getString().isEmpty()) {
            // Only the need-name message is ever set, so the status always uses the error colour.
            context.method_51439(this.field_22793, TotemGuiUtil.fitText(this.field_22793, statusMessage, FIELD_WIDTH), windowX + WINDOW_INSET, windowY + STATUS_Y, COLOR_ERROR, false);
        }

        // This render method never calls super, so the name field must be drawn explicitly.
        if (nameField != null) {
            nameField.method_25394(context, mouseX, mouseY, delta);
        }
    }

    private void renderPreview(class_332 context) {
        int left = windowX + WINDOW_INSET;
        int right = windowX + WINDOW_WIDTH - WINDOW_INSET;
        int top = windowY + PREVIEW_TOP;
        int bottom = top + PREVIEW_HEIGHT;
        TotemGuiUtil.fillRoundedRect(context, left, top, right, bottom, 6, COLOR_PREVIEW_FILL);

        int centerX = (left + right) / 2;
        int centerY = (top + bottom) / 2;
        TotemSkinStore store = TotemSkinStore.getInstance();
        // 应用待保存的能力集合，让预览立即反映出开关效果。
        store.pushPreview(skin.withActions(pendingActions));
        try {
            context.method_51448().method_22903();
            context.method_51448().method_46416(centerX, centerY, 0.0F);
            context.method_51448().method_22905(PREVIEW_ZOOM, PREVIEW_ZOOM, 1.0F);
            context.method_51448().method_46416(-centerX, -centerY, 0.0F);
            context.method_51427(totemStack, centerX - 8, centerY - 8);
            context.method_51452();
            context.method_51448().method_22909();
        } finally {
            store.clearPreview();
        }
    }

    private void renderButton(class_332 context, Button button, int mouseX, int mouseY, class_2561 label, int accent, int activeFill) {
        int left = buttonLeft(button);
        int top = windowY + BUTTON_ROW_Y;
        boolean hovered = TotemGuiUtil.isInside(mouseX, mouseY, left, top, BUTTON_WIDTH, BUTTON_HEIGHT);
        // Pressed stays true for 160 ms after the click that set pressedButton.
        boolean pressed = pressedButton == button && System.currentTimeMillis() - pressedAtMs < PRESS_FEEDBACK_MS;
        // Delete is always drawn in its lit state; save lights up only when hovered or pressed.
        boolean alwaysLit = button == Button.DELETE;
        TotemGuiUtil.drawActionButton(context, this.field_22793, left, top, left + BUTTON_WIDTH, top + BUTTON_HEIGHT, BUTTON_RADIUS, alwaysLit || hovered || pressed, hovered, pressed, accent, activeFill, label);
    }

    /** 指定按钮的左端 x。 */
    private int buttonLeft(Button button) {
        // SAVE sits at offset 12 and ends at 116. DELETE sits at 240 - 12 - 104 = 124, leaving the
        // 8-pixel gap.
        return switch (button) {
            case SAVE -> windowX + WINDOW_INSET;
            case DELETE -> windowX + WINDOW_WIDTH - WINDOW_INSET - BUTTON_WIDTH;
        };
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Non-left buttons bypass the toggles and the dialog buttons entirely.
        if (button != 0) {
            return super.method_25402(mouseX, mouseY, button);
        }
        String actionId = TotemActionPicker.hit(actionBoxes, mouseX, mouseY);
        if (actionId != null) {
            pendingActions = TotemActionPicker.toggle(pendingActions, actionId);
            return true;
        }
        int top = windowY + BUTTON_ROW_Y;
        // The press is recorded before activation. A successful save or delete closes the screen,
        // so the flash shows mainly when save is refused for an empty name.
        for (Button candidate : Button.values()) {
            if (TotemGuiUtil.isInside(mouseX, mouseY, buttonLeft(candidate), top, BUTTON_WIDTH, BUTTON_HEIGHT)) {
                pressedButton = candidate;
                pressedAtMs = System.currentTimeMillis();
                activate(candidate);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    // Enter 与小键盘 Enter 映射为保存。
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter is checked before super, so it saves even while the name field has focus, and the
        // key never reaches the field.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            save();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void activate(Button button) {
        switch (button) {
            case SAVE -> save();
            case DELETE -> delete();
        }
    }

    /**
     * 保存名称与能力，写回存储。
     */
    private void save() {
        // Blank or whitespace-only names are refused with a status message, and the dialog stays
        // open.
        String name = pendingName == null ? "" : pendingName.trim();
        if (name.isEmpty()) {
            statusMessage = class_2561.method_43471("playerdollmod.totem.manage.need_name");
            return;
        }
        // The trimmed name and the pending actions are written under the original skin id.
        TotemSkinStore.getInstance().updateUserSkin(skin.id(), name, pendingActions);
        this.method_25419();
    }

    /** 删除本皮肤并返回上级界面。 */
    private void delete() {
        // The skin is removed by id with no confirmation, and the dialog then closes.
        TotemSkinStore.getInstance().removeSkin(skin.id());
        this.method_25419();
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }
}
