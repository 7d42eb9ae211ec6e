/*
 * Builds a non-pausing settings panel with glow and cape toggles, either for all three doll types
 * at once or, when a doll block entity exists at dollPos, for that one doll. Initialization reads
 * the block entity into canIndividual, individualScope, editGlow, editCape and dollType, then
 * rebuildButtons places widgets using the *Rel offset helpers. Those helpers depend on
 * visibleRowCount, so every scope flip must be followed by a rebuild. The background pass
 * recomputes the panel rectangle each frame and draws labels at the same offsets. Toggle callbacks
 * write either the global PlayerDollConfig values or the per-doll edit fields, then send the
 * matching payload.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.util.PlayerDollConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * 玩偶设置 GUI。
 *
 * 两个区段: 「发光」与「披风」, 各自「玩家系 / Q 版 / 展示台」三行开关。
 * - 全局模式 (默认): 显示三种类型的全局默认值, 修改即时生效 (发光发送 GlowConfigPayload;
 *   披风为纯客户端设置)。
 * - 独立模式: 只显示当前玩偶的独立开关, 各区段只剩一行, 修改即时发送 VisibleConfigPayload。
 *
 * 不暂停游戏; 区段高度随独立开关变化, 因此切换后重建按钮。
 */
public class PlayerDollSettingsScreen extends class_437 {

    private static final String KEY_TITLE        = "playerdollmod.screen.settings.title";
    private static final String KEY_CLOSE        = "playerdollmod.screen.settings.close";
    private static final String KEY_GLOW_HEADER  = "playerdollmod.screen.settings.glow_header";
    private static final String KEY_CAPE_HEADER  = "playerdollmod.screen.settings.cape_header";
    private static final String KEY_PLAYER = "playerdollmod.screen.settings.type.player";
    private static final String KEY_CHIBI  = "playerdollmod.screen.settings.type.chibi";
    private static final String KEY_DISPLAY = "playerdollmod.screen.settings.type.display";
    private static final String KEY_ON  = "playerdollmod.screen.settings.on";
    private static final String KEY_OFF = "playerdollmod.screen.settings.off";
    private static final String KEY_SCOPE        = "playerdollmod.screen.settings.scope";
    private static final String KEY_SCOPE_GLOBAL = "playerdollmod.screen.settings.scope.global";
    private static final String KEY_SCOPE_SINGLE = "playerdollmod.screen.settings.scope.single";

    private static final int PANEL_WIDTH = 260;
    private static final int HEADER_HEIGHT = 18;
    private static final int ROW_HEIGHT = 18;

    private final class_437 parent;
    private final class_2338 dollPos;

    private int panelX, panelY, panelHeight;

    // 默认 PLAYER, 即便未找到玩偶也不为空 — 全局模式不依赖它。
    private PlayerDollConfig.DollType dollType = PlayerDollConfig.DollType.PLAYER;
    /**
     * True only when a PlayerDollBlockEntity was found at dollPos; it gates the scope button, the
     * single-doll layout and every VisibleConfigPayload send.
     */
    private boolean canIndividual;
    /**
     * Whether the single-doll layout is shown; it can only become true after canIndividual is set,
     * either from the block entity's override flag or through the scope button, which exists only
     * when canIndividual holds.
     */
    private boolean individualScope;
    /**
     * Working values sent in VisibleConfigPayload; in global mode they mirror the inherited global
     * values, so switching to single scope starts from what the doll currently shows.
     */
    private boolean editGlow = true;
    private boolean editCape = true;

    public PlayerDollSettingsScreen(class_437 parent, class_2338 dollPos) {
        super(class_2561.method_43471(KEY_TITLE));
        this.parent = parent;
        this.dollPos = dollPos;
    }

    // ── 布局坐标 (相对 panelY) ──────────────
    private int glowHeaderRel() { return HEADER_HEIGHT + 2; }                                  // 20
    private int glowRowTopRel(int i) { return HEADER_HEIGHT + 14 + i * ROW_HEIGHT; }          // 32/50/68
    private int visibleRowCount() { return individualScope && canIndividual ? 1 : 3; }
    /**
     * The cape section starts after however many glow rows are visible: with three rows it is
     * 18+14+54+12 = 98, with one row 18+14+18+12 = 62, and every later offset shifts by the same
     * 36 pixels.
     */
    private int capeHeaderRel() { return HEADER_HEIGHT + 14 + visibleRowCount() * ROW_HEIGHT + 12; }
    private int capeRowTopRel(int i) { return capeHeaderRel() + 12 + i * ROW_HEIGHT; }
    /**
     * The scope row sits below the cape rows, at 172 in global mode or 100 in single mode; its
     * space is reserved even when canIndividual is false and no scope button is added.
     */
    private int scopeRowTopRel() { return capeRowTopRel(0) + visibleRowCount() * ROW_HEIGHT + 8; }
    private int closeTopRel() { return scopeRowTopRel() + 24; }

    private void computePanelRect() {
        // Height reaches the bottom of the 16-pixel close button plus an 8-pixel margin, e.g.
        // 196+24 = 220 for three rows or 124+24 = 148 for one. Integer division centers the panel,
        // so on a 480-wide screen panelX = (480-260)/2 = 110.
        panelHeight = closeTopRel() + 16 + 8;
        panelX = (this.field_22789 - PANEL_WIDTH) / 2;
        panelY = (this.field_22790 - panelHeight) / 2;
    }

    @Override
    protected void method_25426() {
        // Doll state is re-read before widgets are built, because the row count and which rows
        // appear come from the flags set here; the flags come from the block entity each time this
        // hook runs.
        resolveCurrentDoll();
        rebuildButtons();
    }

    /**
     * 读取 dollPos 处玩偶的类型与独立配置; 找不到玩偶时只提供全局模式。
     */
    private void resolveCurrentDoll() {
        // Flags are reset first so a missing client, world or position leaves the screen in
        // global-only mode; dollType keeps its previous value (PLAYER initially), which global
        // mode does not read.
        canIndividual = false;
        individualScope = false;
        editGlow = true;
        editCape = true;
        if (field_22787 == null || field_22787.field_1687 == null || dollPos == null) {
            return;
        }
        // A position with no block entity, or with one that is not a PlayerDollBlockEntity, also
        // falls back to global-only.
        if (!(field_22787.field_1687.method_8321(dollPos) instanceof PlayerDollBlockEntity be)) {
            return;
        }
        dollType = be.getDollType();
        canIndividual = true;
        individualScope = be.hasVisibleOverride();
        if (individualScope) {
            // An existing override edits the doll's own stored values rather than the effective
            // ones.
            editGlow = be.isGlowingOwnValue();
            editCape = be.isCapeVisibleOwnValue();
        } else {
            // 独立关闭: 编辑当前值 = 全局值, 首次切到独立时以继承值为起点。
            editGlow = PlayerDollConfig.isGlowing(dollType);
            editCape = PlayerDollConfig.isCapeEnabled(dollType);
        }
    }

    private void rebuildButtons() {
        // Existing widgets are cleared first; otherwise a rebuild after a scope toggle would stack
        // new buttons on top of the old ones.
        this.method_37067();
        computePanelRect();

        int rowWidth = PANEL_WIDTH - 24;
        int toggleW = 56;
        // Toggles are right-aligned inside a 12-pixel margin: rowWidth is 236, so toggleX = panelX
        // + 12 + 236 - 56 = panelX + 192 and each button ends at panelX + 248.
        int toggleX = panelX + 12 + rowWidth - toggleW;

        // Both flags are checked, matching visibleRowCount, so the row layout and the row count
        // always agree.
        if (individualScope && canIndividual) {
            addSingleModeRows(toggleX, toggleW);
        } else {
            addGlobalModeRows(toggleX, toggleW);
        }

        if (canIndividual) {
            // The scope button shares the toggle column, and its label names the current scope
            // rather than the one a click switches to.
            class_4185 scopeBtn = class_4185.method_46430(
                            class_2561.method_43471(individualScope ? KEY_SCOPE_SINGLE : KEY_SCOPE_GLOBAL),
                            b -> onScopeToggle())
                    .method_46434(toggleX, panelY + scopeRowTopRel(), toggleW, 16)
                    .method_46431();
            this.method_37063(scopeBtn);
        }

        class_4185 closeBtn = class_4185.method_46430(class_2561.method_43471(KEY_CLOSE), b -> method_25419())
                .method_46434(panelX + (PANEL_WIDTH - 80) / 2, panelY + closeTopRel(), 80, 16)
                .method_46431();
        this.method_37063(closeBtn);
    }

    /** 全局模式: 两个区段各三行开关, 即时生效 (发光发网络包, 披风纯客户端)。 */
    private void addGlobalModeRows(int toggleX, int toggleW) {
        for (int i = 0; i < 3; i++) {
            final PlayerDollConfig.DollType type = dollTypeForRow(i);
            // Each row captures its own DollType in the lambda, and the value is read through
            // PlayerDollConfig so the label follows the stored setting.
            addToggleButton(toggleX, panelY + glowRowTopRel(i), toggleW,
                    () -> PlayerDollConfig.isGlowing(type),
                    on -> {
                        // The local setting is written before sendGlowConfig, which reads all
                        // three types back, so the payload already holds the new value.
                        PlayerDollConfig.setGlowing(type, on);
                        sendGlowConfig();
                    });
        }
        for (int i = 0; i < 3; i++) {
            final PlayerDollConfig.DollType type = dollTypeForRow(i);
            // Cape rows only change the client config; no payload is sent for them.
            addToggleButton(toggleX, panelY + capeRowTopRel(i), toggleW,
                    () -> PlayerDollConfig.isCapeEnabled(type),
                    on -> PlayerDollConfig.setCapeEnabled(type, on));
        }
    }

    /** 独立模式: 仅当前玩偶的两个开关, 即时发送 VisibleConfigPayload。 */
    private void addSingleModeRows(int toggleX, int toggleW) {
        // Each toggle sends both edit values with the override set, so flipping glow also resends
        // the current cape value.
        addToggleButton(toggleX, panelY + glowRowTopRel(0), toggleW,
                () -> editGlow,
                on -> { editGlow = on; sendVisibleConfig(true, editGlow, editCape); });
        addToggleButton(toggleX, panelY + capeRowTopRel(0), toggleW,
                () -> editCape,
                on -> { editCape = on; sendVisibleConfig(true, editGlow, editCape); });
    }

    /** 切换独立开关: 开启时以当前继承值为起点, 关闭时下次打开重算。 */
    private void onScopeToggle() {
        // Turning the scope on reseeds the edit values from the globals for the doll's type,
        // replacing earlier per-doll edits made in this screen. Turning it off keeps them and
        // sends them with the override set to false.
        boolean newScope = !individualScope;
        if (newScope) {
            editGlow = PlayerDollConfig.isGlowing(dollType);
            editCape = PlayerDollConfig.isCapeEnabled(dollType);
        }
        individualScope = newScope;
        sendVisibleConfig(individualScope, editGlow, editCape);
        // A rebuild is needed because visibleRowCount changed, which moves the cape, scope and
        // close rows.
        rebuildButtons();
    }

    private void addToggleButton(int x, int y, int width,
                                 BooleanSupplier currentValue, Consumer<Boolean> onToggle) {
        class_4185 toggle = class_4185.method_46430(
                        class_2561.method_43471(currentValue.getAsBoolean() ? KEY_ON : KEY_OFF),
                        b -> {
                            // A click reads the live value again rather than trusting the label,
                            // flips it and hands it to the callback, then sets the label from the
                            // flipped value.
                            boolean newValue = !currentValue.getAsBoolean();
                            onToggle.accept(newValue);
                            b.method_25355(class_2561.method_43471(newValue ? KEY_ON : KEY_OFF));
                        })
                .method_46434(x, y, width, 16)
                .method_46431();
        this.method_37063(toggle);
    }

    private void sendGlowConfig() {
        // Nothing is sent without a client network handler; by this point the local config change
        // has already been made.
        if (field_22787 == null || field_22787.method_1562() == null) {
            return;
        }
        // The payload carries all three glow flags in PLAYER, CHIBI, DISPLAY order, not just the
        // row that changed.
        ClientPlayNetworking.send(new PlayerDollMod.GlowConfigPayload(
                PlayerDollConfig.isGlowing(PlayerDollConfig.DollType.PLAYER),
                PlayerDollConfig.isGlowing(PlayerDollConfig.DollType.CHIBI),
                PlayerDollConfig.isGlowing(PlayerDollConfig.DollType.DISPLAY)));
    }

    private void sendVisibleConfig(boolean overrideVisible, boolean glowing, boolean capeVisible) {
        // canIndividual is checked too, so a dollPos without a doll never produces a payload.
        if (field_22787 == null || field_22787.method_1562() == null || !canIndividual) {
            return;
        }
        ClientPlayNetworking.send(
                new PlayerDollMod.VisibleConfigPayload(dollPos, overrideVisible, glowing, capeVisible));
    }

    /** 全局行 i 对应的玩偶类型 (顺序: 0=玩家系 1=Q 版 2=展示台)。 */
    private static PlayerDollConfig.DollType dollTypeForRow(int i) {
        return switch (i) {
            case 0 -> PlayerDollConfig.DollType.PLAYER;
            case 1 -> PlayerDollConfig.DollType.CHIBI;
            default -> PlayerDollConfig.DollType.DISPLAY;
        };
    }

    /** 行 i 的标签类型键: 全局三行固定, 独立模式单行取当前玩偶的类型。 */
    private String rowKeyForIndex(int i) {
        // In single mode every index gets the current doll's type; the draw loops call it only
        // with i = 0 there.
        if (individualScope) {
            return switch (dollType) {
                case CHIBI -> KEY_CHIBI;
                case DISPLAY -> KEY_DISPLAY;
                default -> KEY_PLAYER;
            };
        }
        return switch (i) {
            case 0 -> KEY_PLAYER;
            case 1 -> KEY_CHIBI;
            default -> KEY_DISPLAY;
        };
    }

    @Override
    public void method_25419() {
        // Returns to the opening screen when both the client and the parent exist; otherwise the
        // default close applies.
        if (field_22787 != null && parent != null) {
            field_22787.method_1507(parent);
        } else {
            super.method_25419();
        }
    }

    @Override
    public boolean method_25421() {
        // 不暂停游戏。
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The whole screen is filled before the panel. The panel rectangle is recomputed here so
        // it matches the current screen size and row count each frame.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xCC000000);
        computePanelRect();

        // Three fills stack: a frame one pixel larger on each side, the panel body, and a header
        // strip from panelY+1 to panelY+HEADER_HEIGHT.
        context.method_25294(panelX - 1, panelY - 1, panelX + PANEL_WIDTH + 1, panelY + panelHeight + 1, 0xA06C7985);
        context.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + panelHeight, 0x88131922);
        context.method_25294(panelX + 1, panelY + 1, panelX + PANEL_WIDTH - 1, panelY + HEADER_HEIGHT, 0x6630475A);
        context.method_27534(this.field_22793,
                class_2561.method_43471(KEY_TITLE),
                panelX + (PANEL_WIDTH) / 2, panelY + 5, 0xF7C35A);

        // 发光区段
        context.method_51439(this.field_22793,
                class_2561.method_43471(KEY_GLOW_HEADER),
                panelX + 12, panelY + glowHeaderRel(), 0x8FD8E8, false);
        // Label loops use the same row count and offsets as the buttons, e.g. glow rows at
        // 32/50/68, with each label 6 pixels lower beside its 16-pixel toggle.
        int rows = visibleRowCount();
        for (int i = 0; i < rows; i++) {
            String labelKey = rowKeyForIndex(i);
            context.method_51439(this.field_22793,
                    class_2561.method_43471(labelKey),
                    panelX + 12, panelY + glowRowTopRel(i) + 6, 0xD0D8E0, false);
        }

        // 披风区段
        context.method_51439(this.field_22793,
                class_2561.method_43471(KEY_CAPE_HEADER),
                panelX + 12, panelY + capeHeaderRel(), 0x9BD4FF, false);
        for (int i = 0; i < rows; i++) {
            String labelKey = rowKeyForIndex(i);
            context.method_51439(this.field_22793,
                    class_2561.method_43471(labelKey),
                    panelX + 12, panelY + capeRowTopRel(i) + 6, 0xD0D8E0, false);
        }

        // 独立开关行提示
        if (canIndividual) {
            // The scope label is drawn under the same canIndividual condition that adds the scope
            // button.
            context.method_51439(this.field_22793,
                    class_2561.method_43471(KEY_SCOPE),
                    panelX + 12, panelY + scopeRowTopRel() + 6, 0xE2CB8C, false);
        }
    }
}
