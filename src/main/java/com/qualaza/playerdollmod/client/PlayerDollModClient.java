/*
 * Client-side setup for the doll mod: it registers two key bindings, loads the totem skin store,
 * and binds renderers to the three doll block entity types, the display doll screen handler and
 * the chibi doll trinket slot. Item renderers build a throwaway block entity from each stack and
 * draw it through the block entity render dispatcher inside a push/clear item-mode bracket. Three
 * end-of-tick handlers share static state: a middle-click ID hint, a key-toggled action-bar ID
 * tracker with throttled refresh, and a panel key that also polls for resource reloads. The reload
 * listener and that poll cooperate through lastResourceManager: the listener nulls it and the next
 * tick notices the mismatch.
 */
package com.qualaza.playerdollmod.client;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.PlayerDollHitboxBlock;
import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.gui.DisplayDollScreen;
import com.qualaza.playerdollmod.client.gui.TotemPanelScreen;
import com.qualaza.playerdollmod.client.renderer.ChibiDollRenderer;
import com.qualaza.playerdollmod.client.renderer.ChibiDollTrinketRenderer;
import com.qualaza.playerdollmod.client.renderer.DisplayDollRenderer;
import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.qualaza.playerdollmod.totem.TotemActionPlayer;
import com.qualaza.playerdollmod.totem.TotemBlink;
import com.qualaza.playerdollmod.totem.TotemSkinStore;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import dev.emi.trinkets.api.client.TrinketRendererRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3675;
import net.minecraft.class_3929;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_5616;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class PlayerDollModClient implements ClientModInitializer {

    /**
     * Ticks an unchanged tracker message is held before it is sent again; after a send the counter
     * drops from 20 to 0 over 20 ticks and the 21st tick resends.
     */
    private static final int ACTIONBAR_REFRESH_INTERVAL_TICKS = 20;
    private static final String KEY_TOGGLE_ID_TRACKER = "key.playerdollmod.toggle_id_tracker";
    private static final String KEY_OPEN_TOTEM_PANEL = "key.playerdollmod.open_totem_panel";
    private static final String KEY_CATEGORY_PLAYERDOLL = "category.playerdollmod";

    /**
     * Middle button state from the previous tick, so the hint fires once per press rather than on
     * every tick the button is held.
     */
    private static boolean middleMousePressed;
    private static class_304 toggleIdTrackerKey;
    private static class_304 openTotemPanelKey;
    /**
     * Tracker state shared only with handleIdTrackerActionbar; lastActionbarPlayerId starts empty
     * so the first refresh compares against "no doll".
     */
    private static boolean idTrackerEnabled;
    private static String lastActionbarPlayerId = "";
    private static int actionbarRefreshTicks;
    /** 上次看到的资源管理器实例，用于检测资源重载 (重载监听器将其清空) */
    private static class_3300 lastResourceManager;

    @Override
    @SuppressWarnings("null")
    public void onInitializeClient() {
        // Default key is V; the handle is kept so the tick handler can drain its presses.
        toggleIdTrackerKey = KeyBindingHelper.registerKeyBinding(new class_304(
            KEY_TOGGLE_ID_TRACKER,
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_V,
            KEY_CATEGORY_PLAYERDOLL
        ));

        // Default key is B, drained in handleTotemPanelKey.
        openTotemPanelKey = KeyBindingHelper.registerKeyBinding(new class_304(
            KEY_OPEN_TOTEM_PANEL,
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_B,
            KEY_CATEGORY_PLAYERDOLL
        ));

        // The store is loaded before the first tick; that tick then also calls its
        // onResourceReload, because lastResourceManager is still null.
        TotemSkinStore.getInstance().load();

        // 注册方块实体渲染器
        class_5616.method_32144(PlayerDollMod.DOLL_ENTITY_TYPE, PlayerDollRenderer::new);
        class_5616.method_32144(PlayerDollMod.CHIBI_DOLL_ENTITY_TYPE, ChibiDollRenderer::new);
        class_5616.method_32144(PlayerDollMod.DISPLAY_DOLL_ENTITY_TYPE, DisplayDollRenderer::new);

        // 注册展示人偶 Screen
        class_3929.method_17542(PlayerDollMod.DISPLAY_DOLL_SCREEN_HANDLER, DisplayDollScreen::new);

        // 注册饰品渲染器（Trinkets API）
        TrinketRendererRegistry.registerRenderer(
            PlayerDollMod.CHIBI_DOLL_ITEM,
            new ChibiDollTrinketRenderer()
        );

        // Ctrl+右键点击放有人偶的 ItemFrame 时拦截默认交互，
        // 转而发送切换包让服务端切换渲染朝向
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only one hand value is handled; every other hand gets the same result as a non-doll
            // target, so at most one toggle packet goes out per interaction.
            if (hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            if (entity instanceof class_1533 frame) {
                class_1799 displayed = frame.method_6940();
                // Only doll and chibi doll items qualify; a frame holding a display doll keeps its
                // normal behaviour.
                if (!displayed.method_7960() && (displayed.method_31574(PlayerDollMod.DOLL_ITEM) || displayed.method_31574(PlayerDollMod.CHIBI_DOLL_ITEM))) {
                    // Without Ctrl held the frame is left to its normal interaction by returning
                    // the same result as for non-doll targets.
                    if (!class_437.method_25441()) {
                        return class_1269.field_5811;
                    }
                    // The packet carries only the frame's entity id; the server decides the new
                    // facing, and this side returns a different result to mark the click as
                    // handled.
                    ClientPlayNetworking.send(new PlayerDollMod.FrameTogglePayload(frame.method_5628()));
                    return class_1269.field_5814;
                }
            }
            return class_1269.field_5811;
        });

        // Three separate tick handlers run in registration order; handleTotemPanelKey, registered
        // last, also performs the reload check.
        ClientTickEvents.END_CLIENT_TICK.register(PlayerDollModClient::handleMiddleClickIdHint);
        ClientTickEvents.END_CLIENT_TICK.register(PlayerDollModClient::handleIdTrackerActionbar);
        ClientTickEvents.END_CLIENT_TICK.register(PlayerDollModClient::handleTotemPanelKey);
        // 资源重载后管理器实例不变：由重载监听器清空记录，下一 tick 即通知各缓存
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return class_2960.method_60655(PlayerDollMod.MOD_ID, "resource_reload");
            }

            @Override
            public void method_14491(class_3300 manager) {
                // Only the record is cleared here; the caches are notified on the next tick by
                // handleResourceReload, because the manager instance can be the same object before
                // and after a reload.
                lastResourceManager = null;
            }
        });

        // A fresh block entity is created on every render call at the origin with the block's
        // default state; it is never added to a world and only carries data for the renderer.
        BuiltinItemRendererRegistry.INSTANCE.register(PlayerDollMod.DOLL_ITEM, (stack, mode, matrices, vertexConsumers, light, overlay) -> {
            PlayerDollBlockEntity be = new PlayerDollBlockEntity(class_2338.field_10980, PlayerDollMod.DOLL_BLOCK.method_9564());
            class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
            // Saved block entity data wins; without it only the player name is taken from the
            // item, and a blank name falls back to "T_alex", so the renderer always has a name.
            if (blockEntityData != null) {
                be.loadFromItemNbt(blockEntityData.method_57461());
            } else {
                String playerName = PlayerDollItemData.getPlayerName(stack);
                if (!playerName.isBlank()) {
                    be.setPlayerName(playerName);
                } else {
                    be.setPlayerName("T_alex");
                }
            }
            // The mode and back-view flag must be pushed before dispatching, since the same
            // renderer also draws placed blocks; clearItemMode sits in finally so a throw during
            // rendering cannot leave item mode active for later block rendering.
            PlayerDollRenderer.pushItemMode(mode);
            PlayerDollRenderer.pushItemFrameBackView(PlayerDollItemData.isBackViewInFrame(stack));
            try {
                class_310.method_1551().method_31975()
                    .method_23077(be, matrices, vertexConsumers, light, overlay);
            } finally {
                PlayerDollRenderer.clearItemMode();
            }
        });

        BuiltinItemRendererRegistry.INSTANCE.register(PlayerDollMod.CHIBI_DOLL_ITEM, (stack, mode, matrices, vertexConsumers, light, overlay) -> {
            // The chibi doll builds its entity through its renderer's helper and uses that
            // renderer's own item-mode state.
            ChibiDollBlockEntity be = ChibiDollRenderer.createItemBlockEntity(stack);
            ChibiDollRenderer.pushItemMode(mode);
            ChibiDollRenderer.pushItemFrameBackView(PlayerDollItemData.isBackViewInFrame(stack));
            try {
                class_310.method_1551().method_31975()
                    .method_23077(be, matrices, vertexConsumers, light, overlay);
            } finally {
                ChibiDollRenderer.clearItemMode();
            }
        });

        BuiltinItemRendererRegistry.INSTANCE.register(PlayerDollMod.DISPLAY_DOLL_ITEM, (stack, mode, matrices, vertexConsumers, light, overlay) -> {
            DisplayDollBlockEntity be = new DisplayDollBlockEntity(class_2338.field_10980, PlayerDollMod.DISPLAY_DOLL_BLOCK.method_9564());
            class_9279 blockEntityData = stack.method_57824(class_9334.field_49611);
            if (blockEntityData != null) {
                be.loadFromItemNbt(blockEntityData.method_57461());
            } else {
                String playerName = PlayerDollItemData.getPlayerName(stack);
                be.setPlayerName(playerName.isBlank() ? "T_alex" : playerName);
            }
            // The display doll uses PlayerDollRenderer's item-mode state, not a separate one, even
            // though its block entity type is bound to DisplayDollRenderer.
            PlayerDollRenderer.pushItemMode(mode);
            PlayerDollRenderer.pushItemFrameBackView(PlayerDollItemData.isBackViewInFrame(stack));
            try {
                class_310.method_1551().method_31975()
                    .method_23077(be, matrices, vertexConsumers, light, overlay);
            } finally {
                PlayerDollRenderer.clearItemMode();
            }
        });
    }

    private static void handleMiddleClickIdHint(class_310 client) {
        long window = client.method_22683().method_4490();
        boolean isMiddleDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
        // Edge detection: only the tick where the button goes from up to down continues; held,
        // released and idle ticks update the flag and return, so a long press gives exactly one
        // hint.
        if (isMiddleDown && !middleMousePressed) {
            middleMousePressed = true;
        } else {
            middleMousePressed = isMiddleDown;
            return;
        }

        // Nothing is shown while a screen is open or before a world and player exist.
        if (client.field_1755 != null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        if (!(client.field_1765 instanceof class_3965 blockHitResult)
            || blockHitResult.method_17783() != class_239.class_240.field_1332) {
            return;
        }

        // 透过隐藏碰撞格解析主方块坐标
        class_2338 basePos = resolveDollBasePos(client.field_1687, blockHitResult.method_17777());
        if (basePos == null) return;

        // Positions that resolve to a base but hold no PlayerDollBlockEntity give no hint.
        if (!(client.field_1687.method_8321(basePos) instanceof PlayerDollBlockEntity be)) {
            return;
        }

        // A null or blank profile name means nothing is shown, so an empty ID never reaches the
        // message.
        String playerId = be.getProfile().getName();
        if (playerId == null || playerId.isBlank()) {
            return;
        }

        class_2561 message = class_2561.method_43469(
            "playerdollmod.message.player_id",
            class_2561.method_43470(PlayerDollItemData.toDisplayPlayerName(playerId)).method_27692(class_124.field_1075)
        ).method_27692(class_124.field_1068);

        // The second argument selects the same overlay display the tracker uses, so the hint and
        // the tracker write to one spot.
        client.field_1724.method_7353(message, true);
    }

    private static void handleIdTrackerActionbar(class_310 client) {
        // All queued presses are drained; two presses in one tick toggle twice and cancel out. The
        // reset makes the next enabled tick send at once instead of waiting out the old counter.
        while (toggleIdTrackerKey != null && toggleIdTrackerKey.method_1436()) {
            idTrackerEnabled = !idTrackerEnabled;
            lastActionbarPlayerId = "";
            actionbarRefreshTicks = 0;
            // Turning the tracker off sends an empty message so the last ID does not linger.
            if (!idTrackerEnabled && client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43473(), true);
            }
        }

        if (!idTrackerEnabled || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        String playerId = resolveCrosshairPlayerDollId(client);
        // A repeat of the same ID, including the empty one, only counts down; looking away for a
        // single tick sends immediately because the ID differs.
        if (playerId.equals(lastActionbarPlayerId) && actionbarRefreshTicks > 0) {
            actionbarRefreshTicks--;
            return;
        }

        // An empty ID means no doll is targeted, so a blank message overwrites any earlier ID.
        if (playerId.isEmpty()) {
            client.field_1724.method_7353(class_2561.method_43473(), true);
        } else {
            class_2561 message = class_2561.method_43469(
                "playerdollmod.message.player_id",
                class_2561.method_43470(PlayerDollItemData.toDisplayPlayerName(playerId)).method_27692(class_124.field_1075)
            ).method_27692(class_124.field_1068);
            client.field_1724.method_7353(message, true);
        }
        lastActionbarPlayerId = playerId;
        actionbarRefreshTicks = ACTIONBAR_REFRESH_INTERVAL_TICKS;
    }

    private static void handleTotemPanelKey(class_310 client) {
        // Presses are always drained, but a panel opens only when no other screen is shown;
        // presses made over a screen are discarded, not deferred.
        while (openTotemPanelKey != null && openTotemPanelKey.method_1436()) {
            if (client.field_1755 == null) {
                client.method_1507(new TotemPanelScreen(null));
            }
        }

        // 每 tick 检测资源重载（如 F3+T）
        handleResourceReload(client);
    }

    /**
     * 检测 ResourceManager 是否被替换或记录被重载监听器清空（资源重载），
     * 如果是则通知各缓存进行重载处理。
     */
    private static void handleResourceReload(class_310 client) {
        // Comparing identities catches both a replaced manager and one nulled by the reload
        // listener; each cache is told once per detected change, in this fixed order.
        class_3300 rm = client.method_1478();
        if (rm != lastResourceManager) {
            lastResourceManager = rm;
            TotemSkinStore.getInstance().onResourceReload();
            TotemBlink.onResourceReload();
            TotemActionPlayer.onResourceReload();
            PlayerDollRenderer.onResourceReload();
        }
    }

    /**
     * Never returns null: every miss yields "", and found names are trimmed, which keeps the
     * equals comparison in the tracker stable.
     */
    private static String resolveCrosshairPlayerDollId(class_310 client) {
        class_239 target = client.field_1765;
        if (target == null) {
            return "";
        }

        if (target.method_17783() == class_239.class_240.field_1332 && target instanceof class_3965 blockHitResult) {
            // 透过隐藏碰撞格解析主方块坐标
            class_2338 basePos = resolveDollBasePos(client.field_1687, blockHitResult.method_17777());
            // Same base-position lookup as the middle-click hint, so both features agree on which
            // blocks count as dolls.
            if (basePos != null && client.field_1687.method_8321(basePos) instanceof PlayerDollBlockEntity be) {
                String id = be.getProfile().getName();
                return id == null ? "" : id.trim();
            }
        }

        // For entities only frames showing a doll or chibi doll item count, and the name comes
        // from the item's data rather than a block entity.
        if (target.method_17783() == class_239.class_240.field_1331 && target instanceof class_3966 entityHitResult) {
            class_1297 entity = entityHitResult.method_17782();
            if (entity instanceof class_1533 frame) {
                class_1799 displayed = frame.method_6940();
                if (!displayed.method_7960() && (displayed.method_31574(PlayerDollMod.DOLL_ITEM) || displayed.method_31574(PlayerDollMod.CHIBI_DOLL_ITEM))) {
                    String id = PlayerDollItemData.getPlayerName(displayed);
                    return id == null ? "" : id.trim();
                }
            }
        }
        return "";
    }

    @Nullable
    private static class_2338 resolveDollBasePos(class_1922 world,
                                               class_2338 hitPos) {
        // Maps a hit on a hidden hitbox block to the main block's position, returns the position
        // unchanged for the main doll block, and null for anything else; callers still check the
        // block entity type.
        class_2680 state = world.method_8320(hitPos);
        // 隐藏碰撞格：透过找到主方块坐标
        if (PlayerDollHitboxBlock.isDollHitbox(state)) {
            return PlayerDollHitboxBlock.resolveBasePos(hitPos, state);
        }
        // 主方块本身
        if (state.method_26204() instanceof PlayerDollBlock) {
            return hitPos;
        }
        return null;
    }
}
