/*
 * Runs the client screen that sets a doll block's player id and name tag, and shows a preview of
 * the doll item that can be turned, dragged and zoomed. method_25426 reads the block entity at
 * pos, rebuilds the widgets while keeping any typed text, and seeds a static skin cache.
 * updatePreviewStack then rebuilds the preview item's compound from that cache, any embedded skin
 * and the pose. Uncached ids are looked up on a debounce: a lookup is scheduled with a timestamp,
 * started from method_25393 or forced on submit, and shared across instances through a static
 * in-flight map. Results are applied on the client thread only while this screen is still open and
 * the id still matches.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.renderer.ChibiDollRenderer;
import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.qualaza.playerdollmod.util.PlayerDollItemData;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

public class PlayerDollScreen extends class_437 {
	private static final Logger LOGGER = LogUtils.getLogger();
	// ── 布局 ──────────────────────────────────────────────
	private static final int PANEL_WIDTH = 336;
	/**
	 * The panel is centred in method_25426 with integer division, so a 480 px wide screen gives
	 * panelX = (480 - 336) / 2 = 72.
	 */
	private static final int PANEL_HEIGHT = 208;
	/**
	 * The preview box is drawn 10 px narrower than this (76 px) in renderPreview, isInPreviewArea
	 * and clampPreviewOffset. The form column starts PREVIEW_WIDTH + 20 px from the panel edge and
	 * is 336 - 86 - 32 = 218 px wide.
	 */
	private static final int PREVIEW_WIDTH = 86;
	private static final int PREVIEW_HEIGHT = 158;
	// ── 预览默认参数 ─────────────────────────────────────
	private static final float PREVIEW_DEFAULT_YAW = -16.0f;
	/**
	 * Starting zoom for the full doll. The chibi block uses PREVIEW_CHIBI_DEFAULT_SCALE instead,
	 * and neither value is clamped until the first scroll.
	 */
	private static final float PREVIEW_DEFAULT_SCALE = 5.2f;
	// Chibi preview settings
	private static final float PREVIEW_CHIBI_DEFAULT_SCALE = 3.7f;
	private static final float PREVIEW_DEFAULT_OFFSET_X = 0.0f;
	/**
	 * Applies only to the full doll. The chibi preview starts at a hard-coded 4.0 in method_25426.
	 */
	private static final float PREVIEW_DEFAULT_OFFSET_Y = -10.0f;
	/**
	 * Scroll zoom is clamped to [3.5, 11]. Both default scales already lie inside this range.
	 */
	private static final float PREVIEW_MIN_SCALE = 3.5f;
	private static final float PREVIEW_MAX_SCALE = 11.0f;
	/**
	 * One scroll notch of 1.0 changes the scale by 0.3, so going from 5.2 to the maximum of 11
	 * takes about 20 notches.
	 */
	private static final float PREVIEW_ZOOM_STEP = 0.3f;
	/**
	 * A 10 px horizontal right-drag turns the target yaw by 11.5 degrees.
	 */
	private static final float PREVIEW_DRAG_SENSITIVITY = 1.15f;
	/**
	 * Each rendered frame moves previewYaw 35% of the remaining gap toward the target, so a 20
	 * degree gap shrinks to 13 after one frame.
	 */
	private static final float PREVIEW_YAW_SMOOTHING = 0.35f;
	private static final int PREVIEW_MODEL_TOP_PADDING = 4;
	/**
	 * The bottom 18 px of the preview box are kept for the id line and left out of the model area
	 * and its clip rectangle.
	 */
	private static final int PREVIEW_TEXT_ZONE_HEIGHT = 18;
	private static final float PREVIEW_TEXT_LAYER_Z = 250.0f; // Keep preview text above the doll model
	/**
	 * The doll item is drawn in a 16x16 slot centred on the model centre.
	 */
	private static final int PREVIEW_ITEM_SLOT_SIZE = 16;
	/**
	 * The model centre must stay at least 6 px inside the model area on every side (see
	 * clampPreviewOffset).
	 */
	private static final int PREVIEW_MOVE_BOUNDARY_INSET = 6;
	private static final int GUIDE_ROW_HEIGHT = 12;
	private static final int GUIDE_ROW_GAP = 4;
	private static final int CACHE_BUTTON_RADIUS = 7;
	/**
	 * Keys written into the preview stack's compound by updatePreviewStack and its helpers.
	 */
	private static final String NBT_PLAYER_NAME = "PlayerName";
	private static final String NBT_PLAYER_UUID = "PlayerUUID";
	private static final String NBT_SKIN_VALUE = "SkinValue";
	private static final String NBT_SKIN_SIGNATURE = "SkinSignature";
	private static final String NBT_CUSTOM_SKIN_URL = "CustomSkinUrl";
	private static final String NBT_CUSTOM_SKIN_MODEL = "CustomSkinModel";
	private static final String NBT_CUSTOM_SKIN_DATA = "CustomSkinData";
	private static final String NBT_NAME_TAG = "NameTag";
	private static final String NBT_POSE_DATA = "PoseData";
	/**
	 * A lookup starts no earlier than 180 ms after it is scheduled, and each new schedule pushes
	 * that time back.
	 */
	private static final long PREVIEW_LOOKUP_DEBOUNCE_MS = 180L;
	/**
	 * Static, so cached profiles are shared by every instance of this screen. Keys come from
	 * normalizePreviewId, and this file only adds entries.
	 */
	private static final Map<String, PlayerDollBlockEntity.PreviewProfileData> PREVIEW_SKIN_CACHE = new ConcurrentHashMap<>();
	/**
	 * Holds one future per normalized id while it resolves. The future removes itself when done,
	 * so a later request for an uncached id starts a new lookup.
	 */
	private static final Map<String, CompletableFuture<PlayerDollBlockEntity.PreviewProfileData>> PREVIEW_SKIN_INFLIGHT =
		new ConcurrentHashMap<>();
	private static final String KEY_TITLE = "playerdollmod.screen.id_setup.title";
	private static final String KEY_POSE_BUTTON = "playerdollmod.screen.id_setup.pose_button";
	private static final String KEY_SETTINGS_BUTTON = "playerdollmod.screen.id_setup.settings_button";
	private static final String KEY_MESSAGE_UPDATED = "playerdollmod.screen.id_setup.message.updated";
	private static final String KEY_STATUS_DEFAULT = "playerdollmod.screen.id_setup.status.default";
	private static final String KEY_STATUS_TYPING = "playerdollmod.screen.id_setup.status.typing";
	private static final String KEY_STATUS_INVALID_CHAR = "playerdollmod.screen.id_setup.status.invalid_char";
	private static final String KEY_HEADER = "playerdollmod.screen.id_setup.header";
	private static final String KEY_LABEL_PLAYER_ID = "playerdollmod.screen.id_setup.label.player_id";
	private static final String KEY_LABEL_NAME_TAG = "playerdollmod.screen.id_setup.label.name_tag";
	private static final String KEY_NAME_TAG_HINT = "playerdollmod.screen.id_setup.name_tag_hint";
	private static final String KEY_CONFIRM = "playerdollmod.screen.id_setup.confirm";
	private static final String KEY_PREVIEW = "playerdollmod.screen.id_setup.preview";
	private static final String KEY_PREVIEW_ID = "playerdollmod.screen.id_setup.preview_id";
	// 引导行 key（常用输入格式）
	private static final String KEY_GUIDE_PLAYER_TITLE =
		"playerdollmod.screen.id_setup.guide.player.title";
	private static final String KEY_GUIDE_PLAYER_EXAMPLE =
		"playerdollmod.screen.id_setup.guide.player.example";
	private static final String KEY_GUIDE_LITTLE_SKIN_TITLE =
		"playerdollmod.screen.id_setup.guide.littleskin.title";
	private static final String KEY_GUIDE_LITTLE_SKIN_EXAMPLE =
		"playerdollmod.screen.id_setup.guide.littleskin.example";
	private static final String KEY_GUIDE_NAME_MC_TITLE =
		"playerdollmod.screen.id_setup.guide.namemc.title";
	private static final String KEY_GUIDE_NAME_MC_EXAMPLE =
		"playerdollmod.screen.id_setup.guide.namemc.example";
	private static final String KEY_GUIDE_URL_TITLE =
		"playerdollmod.screen.id_setup.guide.url.title";
	private static final String KEY_GUIDE_URL_EXAMPLE =
		"playerdollmod.screen.id_setup.guide.url.example";
	private static final String KEY_CACHE_BUTTON_TOOLTIP =
		"playerdollmod.screen.id_setup.cache_button.tooltip";
	private static final String KEY_STATUS_CACHE_OPENED =
		"playerdollmod.screen.id_setup.status.cache_opened";
	private static final String KEY_STATUS_CACHE_OPEN_FAILED =
		"playerdollmod.screen.id_setup.status.cache_open_failed";
	private static final String KEY_IMPORT_SKIN = "playerdollmod.screen.skin.import";
	private static final String KEY_SKIN_IMPORTED = "playerdollmod.screen.skin.imported";
	private static final String KEY_SKIN_IMPORT_FAILED = "playerdollmod.screen.skin.import_failed";
	private static final String KEY_SKIN_PICK_TITLE = "playerdollmod.screen.skin.pick_title";
	/**
	 * Also used to shorten the confirm hint so it stops before the import button in the
	 * bottom-right corner.
	 */
	private static final int IMPORT_BUTTON_WIDTH = 92;
	/**
	 * Every block entity access looks it up again through this position rather than keeping a
	 * reference.
	 */
	private final class_2338 pos;
	/**
	 * Replaced in method_25426 by either the full or the chibi doll item. Its custom data is fully
	 * rewritten by updatePreviewStack.
	 */
	private class_1799 previewStack = new class_1799(PlayerDollMod.DOLL_ITEM);
	private class_342 nameField;
	private class_342 nameTagField;
	/**
	 * The committed id, taken from the block entity on init or set by submitId. Text that is only
	 * typed lives in nameField and draftPlayerId.
	 */
	private String currentPlayerId = "";
	private String currentNameTag = "";
	private class_2561 statusMessage = class_2561.method_43471(KEY_STATUS_DEFAULT);
	private int statusColor = 0xAFC1D3;
	private int panelX;
	private int panelY;
	/**
	 * previewYaw is what gets drawn, and it eases toward targetPreviewYaw, which right-drag
	 * changes.
	 */
	private float previewYaw = PREVIEW_DEFAULT_YAW;
	private float targetPreviewYaw = PREVIEW_DEFAULT_YAW;
	private float previewScale = PREVIEW_DEFAULT_SCALE;
	private float previewOffsetX = PREVIEW_DEFAULT_OFFSET_X;
	private float previewOffsetY = PREVIEW_DEFAULT_OFFSET_Y;
	private boolean previewMoveDragging;
	private boolean previewRotateDragging;
	/**
	 * Once set, later method_25426 calls on the same instance keep the user's yaw, zoom and offset
	 * instead of resetting them.
	 */
	private boolean previewStateInitialized;
	/**
	 * Lets typed id text survive when nameField is recreated. It is kept current by the field's
	 * responder and by method_25410.
	 */
	private String draftPlayerId = "";
	/**
	 * A debounced lookup waiting to start. An empty id means nothing is pending.
	 */
	private String pendingPreviewLookupId = "";
	private String pendingPreviewLookupName = "";
	private long nextPreviewLookupAtMs;

	/**
	 * Only stores the position. The world and block entity are not read until method_25426.
	 */
	public PlayerDollScreen(class_2338 pos) {
		super(class_2561.method_43471(KEY_TITLE));
		this.pos = pos;
	}

	/**
	 * Draws nothing. The full-screen dimming fill is drawn at the top of method_25394 instead.
	 */
	public void method_52752(class_332 context) {
	}

	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
	}

	@Override
	protected void method_25426() {
		// Typed text is captured before the fields are replaced. On the first call nameField is
		// null, so draftPlayerId (initially empty) is used, and a null name tag means it falls
		// back to the block entity's value below.
		String preservedTypedId = nameField != null ? nameField.method_1882() : draftPlayerId;
		String preservedTypedNameTag = nameTagField != null ? nameTagField.method_1882() : null;
		// If the block entity is missing, currentPlayerId and currentNameTag keep their previous
		// values.
		if (field_22787 != null && field_22787.field_1687 != null && field_22787.field_1687.method_8321(pos) instanceof PlayerDollBlockEntity be) {
			String id = be.getProfile().getName();
			if (id != null) {
				currentPlayerId = id;
			}
			currentNameTag = be.getNameTag();
			// Seeding lets the preview show the doll's existing skin at once, without a network
			// lookup.
			seedPreviewCacheFromBlockEntity(be);
		}
		if (preservedTypedNameTag == null) {
			preservedTypedNameTag = currentNameTag;
		}

		// Determine if we're using chibi block
		class_1792 previewItem = PlayerDollMod.DOLL_ITEM;
		boolean isChibi = false;
		// The block state at pos decides whether the chibi item and its own default scale and
		// offset are used.
		if (field_22787 != null && field_22787.field_1687 != null) {
			class_2680 blockState = field_22787.field_1687.method_8320(pos);
			if (blockState.method_27852(PlayerDollMod.CHIBI_DOLL_BLOCK)) {
				previewItem = PlayerDollMod.CHIBI_DOLL_ITEM;
				isChibi = true;
			}
		}

		// A new stack drops any earlier preview data. It is filled again by updatePreviewStack
		// near the end of this method.
		previewStack = new class_1799(previewItem);
		panelX = (field_22789 - PANEL_WIDTH) / 2;
		panelY = (field_22790 - PANEL_HEIGHT) / 2;

		if (!previewStateInitialized) {
			previewYaw = PREVIEW_DEFAULT_YAW;
			targetPreviewYaw = PREVIEW_DEFAULT_YAW;
			// Different default scale for chibi vs full doll
			previewScale = isChibi ? PREVIEW_CHIBI_DEFAULT_SCALE : PREVIEW_DEFAULT_SCALE;
			previewOffsetX = PREVIEW_DEFAULT_OFFSET_X;
			// Chibi: at middle-down position, Full doll: use different offset
			previewOffsetY = isChibi ? 4.0f : PREVIEW_DEFAULT_OFFSET_Y;
			previewStateInitialized = true;
		}
		// Resets the drag flags so a drag that was in progress before the rebuild does not carry
		// on.
		previewMoveDragging = false;
		previewRotateDragging = false;
		// The panel may have moved, so the saved offset is clamped against the new preview bounds.
		clampPreviewOffset();

		// With panelX = 72, the form starts at x = 178 and is 218 px wide. The id row sits 36 px
		// below the panel top.
		int formX = panelX + PREVIEW_WIDTH + 20;
		int formWidth = PANEL_WIDTH - PREVIEW_WIDTH - 32;
		int idY = panelY + 36;
		// 名字输入框与两按钮同行，宽度预留
		nameField = new class_342(
			field_22793, formX, idY, formWidth - 98, 20, class_2561.method_43473()
		);
		// 256 characters leaves room for long URL-style ids, not just short player names.
		nameField.method_1880(256);
		// The filter rejects any whole text that contains a character outside the whitelist, so
		// pasted text with a space is refused entirely.
		nameField.method_1890(PlayerDollScreen::isValidPlayerIdText);
		nameField.method_1852(preservedTypedId);
		// Every edit is mirrored into draftPlayerId, so the next rebuild or resize restores
		// exactly what was typed.
		nameField.method_1863(text -> draftPlayerId = text);
		nameField.method_25365(true);
		method_25429(nameField);
		// The id field gets focus at once, so keyboard input goes to it as soon as the screen
		// opens.
		method_48265(nameField); // 打开界面立即响应键盘

		// The name tag field sits one row below the id field and spans the full form width.
		nameTagField = new class_342(
			field_22793,
			formX,
			panelY + 72,
			formWidth,
			20,
			class_2561.method_43471(KEY_LABEL_NAME_TAG)
		);
		// The length limit comes from the block entity's constant, so the client cannot type more
		// than that limit allows.
		nameTagField.method_1880(PlayerDollBlockEntity.MAX_NAME_TAG_LENGTH);
		nameTagField.method_1890(PlayerDollScreen::isValidNameTagText);
		nameTagField.method_1852(preservedTypedNameTag);
		nameTagField.method_47404(class_2561.method_43471(KEY_NAME_TAG_HINT));
		method_25429(nameTagField);

		// The pose button takes the right 44 px of the id row and the settings button the 44 px
		// before it. The id field is 218 - 98 = 120 px wide, leaving a 6 px gap before the
		// settings button at formX + 126.
		method_37063(class_4185.method_46430(class_2561.method_43471(KEY_POSE_BUTTON), b -> this.openPoseScreen())
			.method_46434(formX + formWidth - 44, idY, 44, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471(KEY_SETTINGS_BUTTON), b -> this.openSettingsScreen())
			.method_46434(formX + formWidth - 92, idY, 44, 20).method_46431());
		// The import button is right-aligned, 28 px above the panel bottom and 18 px tall.
		method_37063(class_4185.method_46430(class_2561.method_43471(KEY_IMPORT_SKIN), b -> this.importSkin())
			.method_46434(formX + formWidth - IMPORT_BUTTON_WIDTH, panelY + PANEL_HEIGHT - 28, IMPORT_BUTTON_WIDTH, 18).method_46431());

		// Builds the preview from the cache. On a miss it also schedules a debounced lookup.
		updatePreviewStack();
		String effectivePlayerId = getEffectivePlayerId();
		String normalizedId = normalizePreviewId(effectivePlayerId);
		// A cache miss is requested at once here, skipping the debounce. The pending entry still
		// starts on a later tick, and while this request is running computeIfAbsent hands back the
		// same future.
		if (!normalizedId.isEmpty() && !PREVIEW_SKIN_CACHE.containsKey(normalizedId)) {
			requestPreviewProfileData(effectivePlayerId, normalizedId);
		}
	}

	@Override
	public void method_25410(class_310 client, int width, int height) {
		// Typed id and view state are captured before the superclass call and written back after
		// it, so whatever that call resets or rebuilds does not lose them.
		draftPlayerId = nameField == null ? draftPlayerId : nameField.method_1882();
		float savedPreviewYaw = previewYaw;
		float savedTargetPreviewYaw = targetPreviewYaw;
		float savedPreviewScale = previewScale;
		float savedPreviewOffsetX = previewOffsetX;
		float savedPreviewOffsetY = previewOffsetY;
		super.method_25410(client, width, height);
		previewYaw = savedPreviewYaw;
		targetPreviewYaw = savedTargetPreviewYaw;
		previewScale = savedPreviewScale;
		previewOffsetX = savedPreviewOffsetX;
		previewOffsetY = savedPreviewOffsetY;
		// The new size moves the panel, so the restored offset is clamped to the new preview
		// bounds.
		clampPreviewOffset();
	}

	@Override
	public void method_25393() {
		super.method_25393();
		// Each tick checks whether the debounce time has passed and starts the pending lookup if
		// so.
		startPendingPreviewLookupIfReady(false);
	}

	private void openSettingsScreen() {
		if (field_22787 != null) {
			// The settings screen receives this screen as its parent.
			field_22787.method_1507(new PlayerDollSettingsScreen(this, pos));
		}
	}

	private void openPoseScreen() {
		// Does nothing unless a doll block entity exists at pos.
		if (field_22787 == null || field_22787.field_1687 == null || !(field_22787.field_1687.method_8321(pos) instanceof PlayerDollBlockEntity be)) {
			return;
		}
		// Copy the profile's textures into a fresh GameProfile for the preview
		GameProfile profile = be.getProfile();
		// The copy has the same id and name and only the "textures" properties.
		GameProfile previewProfile = new GameProfile(profile.getId(), profile.getName());
		for (Property property : profile.getProperties().get("textures")) {
			previewProfile.getProperties().put("textures", property);
		}
		// Copy the pose data to avoid sharing reference
		PlayerDollPose previewPose = new PlayerDollPose();
		previewPose.copyFrom(be.getPose());
		
		// Get isChibi from blockstate
		boolean isChibi = field_22787.field_1687 != null && field_22787.field_1687.method_8320(pos).method_27852(PlayerDollMod.CHIBI_DOLL_BLOCK);
		
		field_22787.method_1507(new PlayerDollPoseScreen(
			this,
			pos,
			previewProfile,
			be.getCustomSkinUrl(),
			be.isCustomSkinSlim(),
			be.getCustomSkinData(),
			previewPose,
			isChibi
		));
	}

	/**
	 * Returns early if the picker yields null. A read failure is logged and shown in the status
	 * line, and nothing is sent.
	 */
	private void importSkin() {
		Path selected = SkinFilePicker.choose(KEY_SKIN_PICK_TITLE);
		if (selected == null) {
			return;
		}
		PlayerDollRenderer.ImportedSkin imported;
		try {
			imported = PlayerDollRenderer.importSkinFile(selected);
		} catch (IOException error) {
			LOGGER.warn("Failed to import player doll skin from {}", selected, error);
			setStatus(class_2561.method_43471(KEY_SKIN_IMPORT_FAILED), 0xFF5555);
			return;
		}
		// The skin bytes and slim flag go to the server, and the local block entity is updated
		// too, so updatePreviewStack below already sees the embedded skin.
		ClientPlayNetworking.send(new PlayerDollMod.SkinDataPayload(pos, imported.data(), imported.slim()));
		PlayerDollBlockEntity be = resolveBlockEntity();
		if (be != null) {
			be.setEmbeddedSkin(imported.data(), imported.slim());
		}
		updatePreviewStack();
		setStatus(class_2561.method_43469(KEY_SKIN_IMPORTED, selected.getFileName().toString()), 0x9BD4FF);
	}

	/**
	 * Returns null when there is no client, no world, or no doll block entity at pos.
	 */
	private PlayerDollBlockEntity resolveBlockEntity() {
		if (field_22787 == null || field_22787.field_1687 == null) {
			return null;
		}
		return field_22787.field_1687.method_8321(pos) instanceof PlayerDollBlockEntity be ? be : null;
	}

	private void setStatus(class_2561 message, int color) {
		statusMessage = message;
		statusColor = color;
	}

	/**
	 * Uses only the committed id, trimmed, and falls back to "Steve" when it is blank. Typing
	 * therefore never changes the preview by itself.
	 */
	private String getEffectivePlayerId() {
		String current = currentPlayerId == null ? "" : currentPlayerId.trim();
		if (!current.isEmpty()) {
			return current;
		}
		return "Steve";
	}

	/**
	 * Typed text wins when it is not blank. For example "  Alex " gives "Alex", while empty text
	 * gives the committed id or "Steve".
	 */
	private String getSubmittedPlayerId() {
		String typedId = nameField == null ? "" : nameField.method_1882().trim();
		if (!typedId.isEmpty()) {
			return typedId;
		}
		return getEffectivePlayerId();
	}

	/**
	 * Order matters here: cached profile data is written first, then an embedded skin overrides
	 * it, then the pose is added. A cache hit clears any pending lookup, and a miss schedules one
	 * again, which restarts the 180 ms wait.
	 */
	private void updatePreviewStack() {
		String effectivePlayerId = getEffectivePlayerId();
		String normalizedId = normalizePreviewId(effectivePlayerId);

		class_2487 nbt = new class_2487();
		nbt.method_10582(NBT_PLAYER_NAME, effectivePlayerId);
		// A blank name tag leaves out the NameTag key altogether.
		if (!currentNameTag.isBlank()) {
			nbt.method_10582(NBT_NAME_TAG, currentNameTag);
		}
		PlayerDollBlockEntity.PreviewProfileData cachedProfile = PREVIEW_SKIN_CACHE.get(normalizedId);
		if (cachedProfile != null) {
			applyPreviewProfileData(nbt, cachedProfile);
			pendingPreviewLookupName = "";
			pendingPreviewLookupId = "";
			nextPreviewLookupAtMs = 0L;
		} else {
			schedulePreviewProfileLookup(effectivePlayerId, normalizedId);
		}
		applyImportedSkinToPreviewNbt(nbt);
		writeCurrentPoseToPreviewNbt(nbt);
		// Replaces the stack's whole custom data component with this compound.
		previewStack.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
	}

	/**
	 * When the block has embedded skin data, any CustomSkinUrl from the cached profile is removed,
	 * so the embedded data and its model are the only custom skin in the compound.
	 */
	private void applyImportedSkinToPreviewNbt(class_2487 nbt) {
		PlayerDollBlockEntity be = resolveBlockEntity();
		if (be != null && be.hasCustomSkinData()) {
			nbt.method_10551(NBT_CUSTOM_SKIN_URL);
			nbt.method_10570(NBT_CUSTOM_SKIN_DATA, be.getCustomSkinData());
			nbt.method_10582(NBT_CUSTOM_SKIN_MODEL, be.isCustomSkinSlim() ? "slim" : "default");
		}
	}

	/**
	 * Without a block entity the compound gets no PoseData.
	 */
	private void writeCurrentPoseToPreviewNbt(class_2487 nbt) {
		if (field_22787 == null || field_22787.field_1687 == null || !(field_22787.field_1687.method_8321(pos) instanceof PlayerDollBlockEntity be)) {
			return;
		}
		class_2487 poseNbt = new class_2487();
		be.getPose().writeNbt(poseNbt);
		nbt.method_10566(NBT_POSE_DATA, poseNbt);
	}

	/**
	 * Accepts ASCII letters, digits, underscore and the punctuation used in URLs and prefixed ids;
	 * spaces and non-ASCII characters are rejected. So "Notch_1" passes but "a b" does not.
	 */
	private static boolean isValidPlayerIdChar(char chr) {
		return (chr >= 'a' && chr <= 'z')
			|| (chr >= 'A' && chr <= 'Z')
			|| (chr >= '0' && chr <= '9')
			|| chr == '_'
			|| chr == ':'
			|| chr == '/'
			|| chr == '.'
			|| chr == '-'
			|| chr == '?'
			|| chr == '&'
			|| chr == '='
			|| chr == '%'
			|| chr == '#'
			|| chr == '+'
			|| chr == '@'
			|| chr == '~';
	}

	/**
	 * Null counts as valid, and one bad character rejects the whole text.
	 */
	private static boolean isValidPlayerIdText(String text) {
		if (text == null) {
			return true;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!isValidPlayerIdChar(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any ISO control character, such as a tab or newline, rejects the name tag text. All other
	 * characters, including spaces and non-ASCII, are allowed.
	 */
	private static boolean isValidNameTagText(String text) {
		if (text == null) {
			return true;
		}
		for (int i = 0; i < text.length(); i++) {
			if (Character.isISOControl(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends the changes and closes the screen. The name tag is always sent, but the id is only
	 * sent when the embedded skin is not being kept.
	 */
	private void submitId() {
		if (nameField == null) {
			return;
		}
		String id = getSubmittedPlayerId();
		String nameTag = nameTagField == null ? currentNameTag : nameTagField.method_1882().strip();
		currentNameTag = nameTag;
		PlayerDollBlockEntity be = resolveBlockEntity();
		// An empty id field on a block with an embedded skin means only the name tag changes.
		// currentPlayerId is left as it is, and no DollPayload is sent.
		boolean keepsImportedSkin = nameField.method_1882().trim().isEmpty() && be != null && be.hasCustomSkinData();
		if (keepsImportedSkin) {
			updatePreviewStack();
			ClientPlayNetworking.send(new PlayerDollMod.NameTagPayload(pos, nameTag));
		} else {
			currentPlayerId = id;
			updatePreviewStack();
			// Forcing skips the debounce, since the screen closes right away. The callback then
			// only fills the cache, because it finds this screen is no longer current.
			startPendingPreviewLookupIfReady(true);
			ClientPlayNetworking.send(new PlayerDollMod.DollPayload(pos, id));
			ClientPlayNetworking.send(new PlayerDollMod.NameTagPayload(pos, nameTag));
		}
		// The confirmation shows the submitted id through toDisplayPlayerName. It is only sent
		// when a player object exists.
		if (field_22787 != null && field_22787.field_1724 != null) {
			class_5250 message = class_2561.method_43469(
				KEY_MESSAGE_UPDATED,
				class_2561.method_43470(PlayerDollItemData.toDisplayPlayerName(id)).method_27692(class_124.field_1075)
			).method_27692(class_124.field_1068);
			field_22787.field_1724.method_7353(message, true);
		}
		method_25419();
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// Enter on either key submits, whichever field has focus.
		if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
			submitId();
			return true;
		}
		// A focused name tag field gets keys first. Otherwise nameField is offered the key, and
		// any key it consumes, including cursor keys, shows the typing status.
		if (nameTagField != null && nameTagField.method_25370() && nameTagField.method_25404(keyCode, scanCode, modifiers)) {
			setStatus(class_2561.method_43471(KEY_STATUS_TYPING), 0x55FF55);
			return true;
		}
		if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) {
			setStatus(class_2561.method_43471(KEY_STATUS_TYPING), 0x55FF55);
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		// While the name tag field is focused, characters it rejects return false and are not
		// passed on to the id field or the superclass.
		if (nameTagField != null && nameTagField.method_25370()) {
			if (nameTagField.method_25400(chr, modifiers)) {
				setStatus(class_2561.method_43471(KEY_STATUS_TYPING), 0x55FF55);
				return true;
			}
			return false;
		}
		if (nameField == null) {
			return super.method_25400(chr, modifiers);
		}
		// The whitelist is checked here as well as in the field's filter. Any character the field
		// refuses, for example at the 256 limit, also shows the invalid-character status.
		if (isValidPlayerIdChar(chr) && nameField.method_25400(chr, modifiers)) {
			setStatus(class_2561.method_43471(KEY_STATUS_TYPING), 0x55FF55);
			return true;
		}
		setStatus(class_2561.method_43471(KEY_STATUS_INVALID_CHAR), 0xFF5555);
		return false;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// The cache button is checked first, so a click on it never starts a preview drag.
		if (button == 0 && isOverCacheButton(mouseX, mouseY)) {
			openSkinCacheDirectory();
			return true;
		}
		if (!isInPreviewArea(mouseX, mouseY)) {
			return super.method_25402(mouseX, mouseY, button);
		}
		// In the preview box, a left press starts moving the model and a right press starts
		// rotating it. Other buttons go to the superclass.
		if (button == 0) {
			previewMoveDragging = true;
			return true;
		}
		if (button == 1) {
			previewRotateDragging = true;
			return true;
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		// The offset follows the mouse 1:1 and is clamped after every step, so dragging past the
		// edge leaves the model pinned at the boundary.
		if (previewMoveDragging && button == 0) {
			previewOffsetX += (float) deltaX;
			previewOffsetY += (float) deltaY;
			clampPreviewOffset();
			return true;
		}
		if (previewRotateDragging && button == 1) {
			// Only horizontal movement rotates. renderPreview eases the drawn yaw toward this
			// target.
			targetPreviewYaw = class_3532.method_15393(targetPreviewYaw + (float) deltaX * PREVIEW_DRAG_SENSITIVITY);
			return true;
		}
		return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Only scrolling over the preview zooms. For example 5.2 plus one notch of 1.0 gives 5.5,
		// and the result is clamped to [3.5, 11].
		if (isInPreviewArea(mouseX, mouseY) && verticalAmount != 0.0) {
			previewScale = class_3532.method_15363(
				previewScale + (float) verticalAmount * PREVIEW_ZOOM_STEP, PREVIEW_MIN_SCALE, PREVIEW_MAX_SCALE
			);
			clampPreviewOffset();
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Releasing a button ends only its own drag mode. Any other release goes to the
		// superclass.
		if (button == 0 && previewMoveDragging) {
			previewMoveDragging = false;
			return true;
		}
		if (button == 1 && previewRotateDragging) {
			previewRotateDragging = false;
			return true;
		}
		return super.method_25406(mouseX, mouseY, button);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Draws back to front: screen dim, panel border, panel, header strip, preview, fields,
		// labels, then the superclass widgets, and the cache button last so it and its tooltip sit
		// on top.
		context.method_25294(0, 0, field_22789, field_22790, 0xCC000000);
		context.method_25294(panelX - 1, panelY - 1, panelX + PANEL_WIDTH + 1, panelY + PANEL_HEIGHT + 1, 0xA06C7985);
		context.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0x88131922);
		context.method_25294(panelX + 1, panelY + 1, panelX + PANEL_WIDTH - 1, panelY + PREVIEW_TEXT_ZONE_HEIGHT, 0x6630475A);
		renderPreview(context);
		if (nameField != null) {
			nameField.method_25394(context, mouseX, mouseY, delta);
			String displayCurrentPlayerId = PlayerDollItemData.toDisplayPlayerName(currentPlayerId);
			// While the id field is empty, the committed id is drawn in it as a hint, trimmed to
			// fit 4 px inside each edge.
			if (nameField.method_1882().isEmpty() && !displayCurrentPlayerId.isBlank()) {
				class_2561 hintId = fitText(class_2561.method_43470(displayCurrentPlayerId), nameField.method_25368() - 8);
				context.method_51439(
					field_22793, hintId, nameField.method_46426() + 4, nameField.method_46427() + 6, 0x8C8C8C, false
				);
			}
		}
		if (nameTagField != null) {
			nameTagField.method_25394(context, mouseX, mouseY, delta);
		}
		// 右侧表单各元素的统一 X 和宽度（与 method_25426 保持一致）
		int formX = panelX + PREVIEW_WIDTH + 20;
		int formWidth = PANEL_WIDTH - PREVIEW_WIDTH - 32;
		int formCenterX = formX + formWidth / 2;
		int headerCenterX = formCenterX - 10;
		// 文本裁切上限：留出左右各 4px 内边距，防止文字溢出面板
		int formTextMaxWidth = Math.max(40, formWidth - 8);
		// Every label is trimmed to formTextMaxWidth, which is max(40, 218 - 8) = 210 px.
		context.method_27534(
			field_22793,
			fitText(class_2561.method_43471(KEY_HEADER), formTextMaxWidth),
			headerCenterX,
			panelY + 6,
			0xF7C35A
		);
		context.method_51439(
			field_22793,
			fitText(class_2561.method_43471(KEY_LABEL_PLAYER_ID), formTextMaxWidth),
			formX,
			panelY + 24,
			0xD0D8E0,
			false
		);
		context.method_51439(
			field_22793,
			fitText(class_2561.method_43471(KEY_LABEL_NAME_TAG), formTextMaxWidth),
			formX,
			panelY + 60,
			0xD0D8E0,
			false
		);
		// 在名字牌输入框下方绘制四行输入格式引导（玩家正版 + LittleSkin + NameMC + URL）
		drawInputGuideRows(context, formX, panelY + 100, formTextMaxWidth);
		// The status line sits at y + 164, below the last guide row, which ends near y + 160.
		context.method_27535(
			field_22793, fitText(statusMessage, formTextMaxWidth), formX, panelY + 164, statusColor
		);
		// 确认键提示（导入按钮占据右下角，文字需避免重叠）
		context.method_27535(
			field_22793,
			fitText(class_2561.method_43471(KEY_CONFIRM), formTextMaxWidth - IMPORT_BUTTON_WIDTH - 8),
			formX,
			panelY + PANEL_HEIGHT - 23,
			0xB0C0CF
		);
		super.method_25394(context, mouseX, mouseY, delta);
		renderCacheButton(context, mouseX, mouseY);
	}

	/**
	 * With previewY = panelY + 28, the model area runs from previewY + 4 to previewY + 140, so its
	 * centre is previewY + 72 plus previewOffsetY. With the chibi offset of 4 that is previewY +
	 * 76.
	 */
	private void renderPreview(class_332 context) {
		int previewX = getPreviewX();
		int previewY = getPreviewY();
		int previewRenderWidth = PREVIEW_WIDTH - 10; // 实际绘制宽度略窄于原始 PREVIEW_WIDTH
		int previewTextMaxWidth = Math.max(30, previewRenderWidth - 6);
		int previewCenterX = previewX + previewRenderWidth / 2;
		context.method_25294(previewX, previewY, previewX + previewRenderWidth, previewY + PREVIEW_HEIGHT, 0x6A0A0F17);
		context.method_49601(previewX, previewY, previewRenderWidth, PREVIEW_HEIGHT, 0xCC475462);
		context.method_27534(
			field_22793,
			fitText(class_2561.method_43471(KEY_PREVIEW), previewTextMaxWidth),
			previewCenterX,
			previewY - 14,
			0xC3D1DE
		);
		// Easing happens once per rendered frame, so the turning speed depends on the frame rate.
		previewYaw = smoothYaw(previewYaw, targetPreviewYaw);
		int modelAreaTop = previewY + PREVIEW_MODEL_TOP_PADDING;
		int modelAreaBottom = previewY + PREVIEW_HEIGHT - PREVIEW_TEXT_ZONE_HEIGHT;
		int modelAreaHeight = modelAreaBottom - modelAreaTop;
		int modelAreaLeft = previewX + 1;
		int modelAreaRight = previewX + previewRenderWidth - 1;
		clampPreviewOffset();
		float modelCenterX = previewX + previewRenderWidth / 2.0f + previewOffsetX;
		float modelCenterY = modelAreaTop + modelAreaHeight / 2.0f + previewOffsetY;
		// The 16 px slot is centred on the model centre by rounding, so a centre of 115.5 gives
		// slotX = 108.
		int slotX = Math.round(modelCenterX - PREVIEW_ITEM_SLOT_SIZE / 2.0f);
		int slotY = Math.round(modelCenterY - PREVIEW_ITEM_SLOT_SIZE / 2.0f);
		// Yaw and zoom are pushed to both renderers because the stack may be either doll item. The
		// finally block clears them and closes the clip even if drawing throws, so the pushed
		// values never outlive this draw.
		context.method_44379(modelAreaLeft, modelAreaTop, modelAreaRight, modelAreaBottom);
		PlayerDollRenderer.pushGuiPreviewYaw(previewYaw);
		PlayerDollRenderer.pushGuiPreviewZoom(previewScale);
		ChibiDollRenderer.pushGuiPreviewYaw(previewYaw);
		ChibiDollRenderer.pushGuiPreviewZoom(previewScale);
		try {
			context.method_51427(previewStack, slotX, slotY);
			context.method_51452();
		} finally {
			PlayerDollRenderer.clearGuiPreviewYaw();
			PlayerDollRenderer.clearGuiPreviewZoom();
			ChibiDollRenderer.clearGuiPreviewYaw();
			ChibiDollRenderer.clearGuiPreviewZoom();
			context.method_44380();
		}
		// The id line shows the effective id, not the typed text, so it matches the model being
		// drawn.
		class_2561 idLine = class_2561.method_43469(
			KEY_PREVIEW_ID, "\u00a7b" + PlayerDollItemData.toDisplayPlayerName(getEffectivePlayerId())
		);
		context.method_51448().method_22903();
		// The translation is wrapped in push and pop, so it affects only this text line.
		context.method_51448().method_46416(0.0f, 0.0f, PREVIEW_TEXT_LAYER_Z);
		context.method_27534(
			field_22793,
			fitText(idLine, previewTextMaxWidth),
			previewCenterX,
			previewY + PREVIEW_HEIGHT - PREVIEW_TEXT_ZONE_HEIGHT + 4,
			0x9FCAE8
		);
		context.method_51448().method_22909();
	}

	/**
	 * 在名字牌输入框下方绘制四行输入格式引导。
	 *
	 * @param x     起始 X（与名字牌标签对齐）
	 * @param y     第一行 Y（参考 y 确保不越过状态行）
	 * @param width 可用宽度
	 */
	private void drawInputGuideRows(
		class_332 context,
		int x,
		int y,
		int width
	) {
		// Rows start at y, y + 16, y + 32 and y + 48. With y = panelY + 100, the last row's text
		// sits at panelY + 150, clear of the status line at panelY + 164.
		drawGuideRow(
			context,
			x,
			y,
			width,
			class_2561.method_43471(KEY_GUIDE_PLAYER_TITLE),
			class_2561.method_43471(KEY_GUIDE_PLAYER_EXAMPLE),
			0xC8D6E3
		);
		drawGuideRow(
			context,
			x,
			y + GUIDE_ROW_HEIGHT + GUIDE_ROW_GAP,
			width,
			class_2561.method_43471(KEY_GUIDE_LITTLE_SKIN_TITLE),
			class_2561.method_43471(KEY_GUIDE_LITTLE_SKIN_EXAMPLE),
			0x8FD8E8
		);
		drawGuideRow(
			context,
			x,
			y + (GUIDE_ROW_HEIGHT + GUIDE_ROW_GAP) * 2,
			width,
			class_2561.method_43471(KEY_GUIDE_NAME_MC_TITLE),
			class_2561.method_43471(KEY_GUIDE_NAME_MC_EXAMPLE),
			0x9BD4FF
		);
		drawGuideRow(
			context,
			x,
			y + (GUIDE_ROW_HEIGHT + GUIDE_ROW_GAP) * 3,
			width,
			class_2561.method_43471(KEY_GUIDE_URL_TITLE),
			class_2561.method_43471(KEY_GUIDE_URL_EXAMPLE),
			0xB8D7A3
		);
	}

	/**
	 * 绘制一行引导：标题（accentColor）+ 示例（0xC7D7E3）。
	 * 标题宽度根据 width 动态计算，示例自动裁切。
	 */
	private void drawGuideRow(
		class_332 context,
		int x,
		int y,
		int width,
		class_2561 title,
		class_2561 example,
		int accentColor
	) {
		// The title column is a third of the width, clamped to [52, 76]. With width 210 this gives
		// 70 px for the title and 140 px for the example.
		int titleY = y + 2;
		int titleWidth = Math.max(52, Math.min(76, width / 3));
		class_2561 titleText = fitText(title, titleWidth);
		context.method_51439(field_22793, titleText, x, titleY, accentColor, false);
		int exampleX = x + titleWidth;
		int exampleWidth = Math.max(24, width - titleWidth);
		context.method_51439(
			field_22793, fitText(example, exampleWidth), exampleX, titleY, 0xC7D7E3, false
		);
	}

	/**
	 * Two stacked circles form a ring, and three rectangles make the glyph. Hovering swaps every
	 * colour and shows the tooltip.
	 */
	private void renderCacheButton(class_332 context, int mouseX, int mouseY) {
		int centerX = getCacheButtonCenterX();
		int centerY = getCacheButtonCenterY();
		boolean hovered = isOverCacheButton(mouseX, mouseY);
		fillCircle(context, centerX, centerY, CACHE_BUTTON_RADIUS, hovered ? 0xF0BFD3E3 : 0xD86E8294);
		fillCircle(context, centerX, centerY, CACHE_BUTTON_RADIUS - 1, hovered ? 0xE4425566 : 0xD3324251);
		context.method_25294(centerX - 3, centerY - 1, centerX + 4, centerY + 4, hovered ? 0xFFF6FBFF : 0xFFE4EEF7);
		context.method_25294(centerX - 2, centerY - 3, centerX + 1, centerY - 1, hovered ? 0xFFF6FBFF : 0xFFE4EEF7);
		context.method_25294(centerX - 1, centerY, centerX + 2, centerY + 1, hovered ? 0xFFB7D0E3 : 0xFF8DAABE);
		if (hovered) {
			context.method_51438(
				field_22793,
				class_2561.method_43471(KEY_CACHE_BUTTON_TOOLTIP),
				mouseX,
				mouseY
			);
		}
	}

	private void fillCircle(class_332 context, int centerX, int centerY, int radius, int color) {
		for (int offsetY = -radius; offsetY <= radius; offsetY++) {
			// Each row's half width is floor(sqrt(r² - dy²)). For radius 7 the middle row spans 15
			// px and the top and bottom rows 1 px.
			int halfWidth = (int) Math.floor(Math.sqrt(radius * radius - offsetY * offsetY));
			context.method_25294(
				centerX - halfWidth, centerY + offsetY,
				centerX + halfWidth + 1, centerY + offsetY + 1, color
			);
		}
	}

	/**
	 * Null text or a non-positive width gives empty text. Text that fits comes back unchanged.
	 * Otherwise the plain string is trimmed to maxWidth minus the width of "...", and the ellipsis
	 * is added with the outer style. If even the ellipsis does not fit, the result is empty.
	 */
	private class_2561 fitText(class_2561 text, int maxWidth) {
		if (text == null || maxWidth <= 0) {
			return class_2561.method_43473();
		}
		if (field_22793.method_27525(text) <= maxWidth) {
			return text;
		}
		int ellipsisWidth = field_22793.method_1727("...");
		if (maxWidth <= ellipsisWidth) {
			return class_2561.method_43473();
		}
		String trimmed = field_22793.method_27523(text.getString(), maxWidth - ellipsisWidth);
		return class_2561.method_43470(trimmed + "...").method_10862(text.method_10866());
	}

	private int getPreviewX() {
		return panelX + 12;
	}

	private int getPreviewY() {
		return panelY + 28;
	}

	private int getCacheButtonCenterX() {
		// The button centre is 20 px in from the panel's right edge and 10 px down, so a 72 px
		// panel offset puts it at x = 388.
		return panelX + PANEL_WIDTH - 20;
	}

	private int getCacheButtonCenterY() {
		return panelY + 10;
	}

	/**
	 * Circular hit test, inclusive of the edge: a point exactly 7 px from the centre counts as
	 * over the button.
	 */
	private boolean isOverCacheButton(double mouseX, double mouseY) {
		double deltaX = mouseX - getCacheButtonCenterX();
		double deltaY = mouseY - getCacheButtonCenterY();
		return deltaX * deltaX + deltaY * deltaY <= CACHE_BUTTON_RADIUS * CACHE_BUTTON_RADIUS;
	}

	private Path getSkinCacheDirectory() {
		// Falls back to class_310.method_1551 when this screen has no client set.
		class_310 currentClient = this.field_22787 == null ? class_310.method_1551() : field_22787;
		return currentClient.field_1697.toPath().resolve("playerdollmod-cache").resolve("skins");
	}

	private void openSkinCacheDirectory() {
		try {
			Path cacheDirectory = getSkinCacheDirectory();
			// The directory is created first, so opening it works the first time, before any skin
			// has been cached.
			Files.createDirectories(cacheDirectory);
			class_156.method_668().method_672(cacheDirectory.toFile());
			setStatus(class_2561.method_43471(KEY_STATUS_CACHE_OPENED), 0x9BD4FF);
		} catch (IOException error) {
			LOGGER.warn("Failed to open player doll skin cache directory", error);
			setStatus(class_2561.method_43471(KEY_STATUS_CACHE_OPEN_FAILED), 0xFF7777);
		}
	}

	/**
	 * Uses the same 76 px drawn width as renderPreview, with half-open bounds on the right and
	 * bottom.
	 */
	private boolean isInPreviewArea(double mouseX, double mouseY) {
		int previewX = getPreviewX();
		int previewY = getPreviewY();
		int previewRenderWidth = PREVIEW_WIDTH - 10;
		return mouseX >= previewX
			&& mouseX < previewX + previewRenderWidth
			&& mouseY >= previewY
			&& mouseY < previewY + PREVIEW_HEIGHT;
	}

	/**
	 * Moves 35% of the remaining gap and snaps once the gap is under 0.05. For example current 0
	 * and target 20 give 7.
	 */
	private static float smoothYaw(float currentYaw, float targetYaw) {
		float delta = class_3532.method_15393(targetYaw - currentYaw);
		if (Math.abs(delta) < 0.05f) {
			return targetYaw;
		}
		return class_3532.method_15393(currentYaw + delta * PREVIEW_YAW_SMOOTHING);
	}

	/**
	 * Empty ids are ignored. A new call replaces any pending id and resets the timer to now plus
	 * 180 ms.
	 */
	private void schedulePreviewProfileLookup(String playerId, String normalizedId) {
		if (normalizedId.isEmpty()) {
			return;
		}
		pendingPreviewLookupName = playerId;
		pendingPreviewLookupId = normalizedId;
		nextPreviewLookupAtMs = System.currentTimeMillis() + PREVIEW_LOOKUP_DEBOUNCE_MS;
	}

	private void startPendingPreviewLookupIfReady(boolean force) {
		if (pendingPreviewLookupId.isEmpty()) {
			return;
		}
		// Without force, this waits until the debounce time. With force, the pending id starts at
		// once.
		if (!force && System.currentTimeMillis() < nextPreviewLookupAtMs) {
			return;
		}
		String playerId = pendingPreviewLookupName;
		String normalizedId = pendingPreviewLookupId;
		// The pending state is cleared before the request, so one scheduled lookup never starts
		// twice.
		pendingPreviewLookupName = "";
		pendingPreviewLookupId = "";
		nextPreviewLookupAtMs = 0L;
		requestPreviewProfileData(playerId, normalizedId);
	}

	private void requestPreviewProfileData(String playerId, String normalizedId) {
		if (normalizedId.isEmpty()) {
			return;
		}
		// computeIfAbsent starts at most one background lookup per normalized id while it is in
		// flight. The future removes its own map entry when it completes.
		CompletableFuture<PlayerDollBlockEntity.PreviewProfileData> inFlight = PREVIEW_SKIN_INFLIGHT.computeIfAbsent(
			normalizedId,
			ignored -> CompletableFuture.supplyAsync(() -> {
				try {
					return PlayerDollBlockEntity.resolvePreviewProfileData(playerId);
				} catch (Exception ignoredEx) {
					UUID offline = PlayerDollBlockEntity.resolvePreviewOfflineUuid(playerId);
					return new PlayerDollBlockEntity.PreviewProfileData(offline, "", "", "", "");
				}
			}).whenCompleteAsync((result, error) -> PREVIEW_SKIN_INFLIGHT.remove(normalizedId))
		);
		inFlight.thenAccept(profileData -> {
			// The cache is written from the completing thread before the client-side check, so a
			// closed screen still fills the cache.
			PREVIEW_SKIN_CACHE.put(normalizedId, profileData);
			if (field_22787 == null) {
				return;
			}
			// The preview update runs on the client thread, and only if this screen is still the
			// open one and still shows the same normalized id.
			field_22787.execute(() -> {
				if (field_22787 == null || field_22787.field_1755 != this) {
					return;
				}
				String currentId = normalizePreviewId(getEffectivePlayerId());
				if (!normalizedId.equals(currentId)) {
					return;
				}
				updatePreviewStack();
			});
		});
	}

	/**
	 * Uses only the first "textures" property, and a null signature becomes an empty string. An
	 * entry that already exists is never overwritten.
	 */
	private void seedPreviewCacheFromBlockEntity(PlayerDollBlockEntity be) {
		GameProfile profile = be.getProfile();
		if (profile == null || profile.getName() == null || profile.getName().isBlank()) {
			return;
		}
		String normalizedId = normalizePreviewId(profile.getName());
		if (normalizedId.isEmpty() || PREVIEW_SKIN_CACHE.containsKey(normalizedId)) {
			return;
		}
		String skinValue = "";
		String skinSignature = "";
		if (!profile.getProperties().get("textures").isEmpty()) {
			Property textures = profile.getProperties().get("textures").iterator().next();
			skinValue = textures.value();
			skinSignature = textures.signature() == null ? "" : textures.signature();
		}
		PREVIEW_SKIN_CACHE.put(
			normalizedId,
			new PlayerDollBlockEntity.PreviewProfileData(
				profile.getId(),
				skinValue,
				skinSignature,
				be.getCustomSkinUrl(),
				be.isCustomSkinSlim() ? "slim" : "default"
			)
		);
	}

	/**
	 * Writes only non-null, non-empty values. A fallback entry with empty strings therefore adds
	 * just the UUID.
	 */
	private static void applyPreviewProfileData(class_2487 nbt, PlayerDollBlockEntity.PreviewProfileData profileData) {
		if (profileData.uuid() != null) {
			nbt.method_25927(NBT_PLAYER_UUID, profileData.uuid());
		}
		if (profileData.skinValue() != null && !profileData.skinValue().isEmpty()) {
			nbt.method_10582(NBT_SKIN_VALUE, profileData.skinValue());
		}
		if (profileData.skinSignature() != null && !profileData.skinSignature().isEmpty()) {
			nbt.method_10582(NBT_SKIN_SIGNATURE, profileData.skinSignature());
		}
		if (profileData.customSkinUrl() != null && !profileData.customSkinUrl().isEmpty()) {
			nbt.method_10582(NBT_CUSTOM_SKIN_URL, profileData.customSkinUrl());
		}
		if (profileData.customSkinModel() != null && !profileData.customSkinModel().isEmpty()) {
			nbt.method_10582(NBT_CUSTOM_SKIN_MODEL, profileData.customSkinModel());
		}
	}

	private static String normalizePreviewId(String playerId) {
		return PlayerDollBlockEntity.normalizeLookupCacheKey(playerId);
	}

	/**
	 * Converts the offset into a centre point, clamps it, and converts back. The usable offsets
	 * are [-31, 31] horizontally (centre previewX + 38, bounds previewX + 7 to previewX + 69).
	 * Vertically they are [-62, 62] (centre previewY + 72, bounds previewY + 10 to previewY +
	 * 134).
	 */
	private void clampPreviewOffset() {
		int previewX = getPreviewX();
		int previewY = getPreviewY();
		int previewRenderWidth = PREVIEW_WIDTH - 10;
		int modelAreaTop = previewY + PREVIEW_MODEL_TOP_PADDING;
		int modelAreaBottom = previewY + PREVIEW_HEIGHT - PREVIEW_TEXT_ZONE_HEIGHT;
		int modelAreaLeft = previewX + 1;
		int modelAreaRight = previewX + previewRenderWidth - 1;
		float baseCenterX = previewX + previewRenderWidth / 2.0f;
		float baseCenterY = modelAreaTop + (modelAreaBottom - modelAreaTop) / 2.0f;
		float minCenterX = modelAreaLeft + PREVIEW_MOVE_BOUNDARY_INSET;
		float maxCenterX = modelAreaRight - PREVIEW_MOVE_BOUNDARY_INSET;
		float minCenterY = modelAreaTop + PREVIEW_MOVE_BOUNDARY_INSET;
		float maxCenterY = modelAreaBottom - PREVIEW_MOVE_BOUNDARY_INSET;
		float clampedCenterX;
		// If the insets ever leave no room, the centre falls back to the middle of the model area,
		// which gives an offset of 0.
		if (minCenterX > maxCenterX) {
			clampedCenterX = (modelAreaLeft + modelAreaRight) / 2.0f;
		} else {
			clampedCenterX = class_3532.method_15363(baseCenterX + previewOffsetX, minCenterX, maxCenterX);
		}
		float clampedCenterY;
		if (minCenterY > maxCenterY) {
			clampedCenterY = (modelAreaTop + modelAreaBottom) / 2.0f;
		} else {
			clampedCenterY = class_3532.method_15363(baseCenterY + previewOffsetY, minCenterY, maxCenterY);
		}
		previewOffsetX = clampedCenterX - baseCenterX;
		previewOffsetY = clampedCenterY - baseCenterY;
	}

	public boolean method_25421() {
		return false;
	}
}
