/*
 * Draws player dolls as placed blocks and as items: it picks a skin texture, arm shape and cape,
 * builds a fresh player model, writes pose values into its parts, and draws a base pass, a
 * slightly enlarged outer pass and an optional cape, plus a name tag above placed dolls.
 * resolveSkin tries skin sources in a fixed order: embedded image bytes, the fixed default name, a
 * custom URL, the profile's Base64 texture data, then the profile's default skin. Remote skins and
 * capes are fetched on a worker executor, stored as PNG files in a cache folder, and attached to
 * their texture ids back on the client thread, with a fallback shown until then. Static concurrent
 * maps hold one load state per texture key and are emptied by onResourceReload. Thread-local
 * fields carry the item-render context that callers set before drawing an item and clear
 * afterwards, and helpers import skin files, bring skins to a 64x64 layout and derive color
 * palettes from cached skins.
 */
package com.qualaza.playerdollmod.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.totem.TotemActionPlayer;
import com.qualaza.playerdollmod.util.PlayerDollItemData;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.qualaza.playerdollmod.util.RemoteSkinFetchUtil;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.logging.LogUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_471;
import net.minecraft.class_5602;
import net.minecraft.class_5614;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.minecraft.class_827;
import net.minecraft.class_8685;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

/**
 * One instance keeps only the text renderer and dispatcher taken from the context; every cache and
 * every item-context field is static, so all instances share them across threads.
 */
public class PlayerDollRenderer implements class_827<PlayerDollBlockEntity> {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Multiplied with pose.modelScale for placed dolls, and also passed to renderNameTag as
     * dollScale so the label height follows the same scale as the model.
     */
    private static final float BLOCK_DOLL_SCALE = 0.82f;
    /**
     * Added to BLOCK_STANDING_FOOT_CLEARANCE_Y, giving 1.15 above the block origin; the model
     * translation and the name tag base both use that sum, so the two stay aligned.
     */
    private static final double BLOCK_STANDING_BASE_Y = 1.1D;
    private static final double BLOCK_STANDING_FOOT_CLEARANCE_Y = 0.05D;
    // Leg pitch (radians) treated as fully sitting, and the range over which the sitting blend fades out.
    private static final float SITTING_LEG_PITCH = -1.57F;
    private static final float SITTING_BLEND_RANGE = 1.2F;
    /**
     * The outer pass is drawn 1% larger than the base pass around the same origin, so the overlay
     * parts sit just outside the base parts.
     */
    private static final float OUTER_LAYER_SCALE = 1.01f;
    /**
     * A remote skin or cape that is still loading or has failed is not requested again until
     * 10,000 ms after the start of the previous attempt.
     */
    private static final long REMOTE_SKIN_RETRY_DELAY_MS = 10_000L;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; importSkinFile rejects larger files before reading any of
     * them.
     */
    private static final long MAX_IMPORT_SKIN_FILE_BYTES = 8L * 1024L * 1024L;
    private static final float ANVIL_GUI_WIDTH_MULTIPLIER = 0.90F;
    /**
     * Compared with the squared distance to the block centre, so name tags show up to 64 blocks
     * away (64 * 64 = 4096).
     */
    private static final double NAME_TAG_RENDER_DISTANCE_SQUARED = 64.0D * 64.0D;
    private static final double NAME_TAG_VERTICAL_PADDING = 0.5D;
    /**
     * Multiplied by the head scale in renderNameTag to place the label above the head pivot; with
     * headScale 1 and no head offset it adds 0.5366 before the doll scales.
     */
    private static final double HEAD_OUTER_TOP_FROM_PIVOT = 0.5365624949336052D;
    private static final float NAME_TAG_TEXT_SCALE = 0.025F;
    /**
     * Alpha byte 0x20 on white, so the first, see-through text pass is drawn faint.
     */
    private static final int NAME_TAG_SEE_THROUGH_COLOR = 0x20FFFFFF;
    /**
     * Returned for any profile whose name equals T_alex in any case, always with slim arms and no
     * cape.
     */
    private static final class_2960 DEFAULT_ALEX_TEXTURE = class_2960.method_60655("playerdollmod", "textures/entity/alex.png");
    /**
     * Keyed by the owner-and-URL state key; entries stay until onResourceReload clears the map, so
     * each texture is loaded at most once per reload unless a load fails.
     */
    private static final Map<String, RemoteSkinTextureState> REMOTE_SKIN_TEXTURES = new ConcurrentHashMap<>();
    private static final Map<String, RemoteCapeTextureState> REMOTE_CAPE_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Keyed by a fingerprint of the embedded bytes, so dolls carrying identical skin bytes share
     * one texture id and one load.
     */
    private static final Map<String, EmbeddedSkinState> EMBEDDED_SKIN_TEXTURES = new ConcurrentHashMap<>();
    // Per-thread item render context, set before the doll is rendered as an item.
    private static final ThreadLocal<String> CURRENT_ITEM_MODE = ThreadLocal.withInitial(() -> "NONE");
    /**
     * Read in FIXED mode only; false keeps the 180 degree turn for item frames.
     */
    private static final ThreadLocal<Boolean> CURRENT_ITEM_FRAME_BACK_VIEW = ThreadLocal.withInitial(() -> false);
    /**
     * No initial value: null means the GUI branch uses its default yaw of -16 degrees.
     */
    private static final ThreadLocal<Float> CURRENT_GUI_PREVIEW_YAW = new ThreadLocal<>();
    /**
     * No initial value: null means the GUI branch keeps its default position and the fixed 0.43
     * height scale.
     */
    private static final ThreadLocal<Float> CURRENT_GUI_PREVIEW_ZOOM = new ThreadLocal<>();

    /**
     * capeTexture may be null, in which case renderCape draws nothing.
     */
    public record ResolvedSkin(class_2960 texture, boolean slimModel, class_2960 capeTexture) {
    }

    private final class_327 textRenderer;
    private final class_898 entityRenderDispatcher;

    public PlayerDollRenderer(class_5614.class_5615 ctx) {
        this.textRenderer = ctx.method_32143();
        this.entityRenderDispatcher = ctx.method_43334();
    }

    /**
     * Takes Object so any enum can be passed; its name() is stored, and a null or non-enum value
     * stores NONE, which matches no branch in applyItemTransformByMode, so the default item
     * transform applies.
     */
    public static void pushItemMode(Object mode) {
        if (mode instanceof Enum<?> enumMode) {
            CURRENT_ITEM_MODE.set(enumMode.name());
        } else {
            CURRENT_ITEM_MODE.set("NONE");
        }
    }

    /**
     * Removes all four per-thread values; afterwards mode reads NONE and back view reads false
     * again through their initial values, so later renders on the same thread start from defaults.
     */
    public static void clearItemMode() {
        CURRENT_ITEM_MODE.remove();
        CURRENT_ITEM_FRAME_BACK_VIEW.remove();
        CURRENT_GUI_PREVIEW_YAW.remove();
        CURRENT_GUI_PREVIEW_ZOOM.remove();
    }

    public static void pushItemFrameBackView(boolean backView) {
        CURRENT_ITEM_FRAME_BACK_VIEW.set(backView);
    }

    public static void pushGuiPreviewYaw(float yawDegrees) {
        CURRENT_GUI_PREVIEW_YAW.set(yawDegrees);
    }

    public static void clearGuiPreviewYaw() {
        CURRENT_GUI_PREVIEW_YAW.remove();
    }

    public static void pushGuiPreviewZoom(float zoomFactor) {
        CURRENT_GUI_PREVIEW_ZOOM.set(zoomFactor);
    }

    public static void clearGuiPreviewZoom() {
        CURRENT_GUI_PREVIEW_ZOOM.remove();
    }

    /**
     * Runs for both placed and item dolls: the skin is resolved on every call, which stays cheap
     * once the caches hold a ready state, and a new model is built each time so pose values never
     * carry over from another doll.
     */
    @Override
    public void method_3569(PlayerDollBlockEntity entity, float tickDelta, class_4587 matrices,
                            class_4597 vertexConsumers, int light, int overlay) {
        GameProfile profile = entity.getProfile();
        PlayerDollPose pose = entity.getPose();
        // A missing world (method_10997 returns null) marks an item render; it selects the item
        // transform and skips the name tag.
        boolean isItem = entity.method_10997() == null;
        ResolvedSkin resolvedSkin = resolveSkin(profile, entity.getCustomSkinUrl(), entity.isCustomSkinSlim(), entity.getCustomSkinData());
        class_591<class_1309> model = createPlayerModel(resolvedSkin.slimModel());

        // Every transform between here and the matching call after renderModel is undone before
        // the name tag, which positions itself from the block origin instead.
        matrices.method_22903();
        if (isItem) {
            applyItemTransformByMode(matrices, pose.modelScale, pose.flattenY, pose.widthScale);
        } else {
            class_2680 state = entity.method_11010();
            // Falls back to field_11043 when there is no block state or it lacks the FACING
            // property.
            class_2350 facing = state != null && state.method_28498(PlayerDollBlock.FACING)
                    ? state.method_11654(PlayerDollBlock.FACING)
                    : class_2350.field_11043;
            double baseY = BLOCK_STANDING_BASE_Y + BLOCK_STANDING_FOOT_CLEARANCE_Y;
            matrices.method_22904(0.5D, baseY, 0.5D);
            // The pose offsets are applied after this rotation, so they move the doll in its own
            // facing frame; renderNameTag repeats that mapping with rotateOffsetX and
            // rotateOffsetZ.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(-facing.method_10144()));
            matrices.method_46416(pose.offsetX, pose.offsetY, pose.offsetZ);
            // Width scales X and Z and flatten scales Y; for example modelScale 1, widthScale 1.2
            // and flattenY 0.5 (if inside the pose limits) give scales 0.984, 0.41 and 0.984.
            float blockScale = BLOCK_DOLL_SCALE * pose.modelScale;
            float widthScale = class_3532.method_15363(pose.widthScale, PlayerDollPose.MIN_WIDTH_SCALE, PlayerDollPose.MAX_WIDTH_SCALE);
            float flattenY = class_3532.method_15363(pose.flattenY, PlayerDollPose.MIN_FLATTEN_Y, PlayerDollPose.MAX_FLATTEN_Y);
            matrices.method_22905(blockScale * widthScale, blockScale * flattenY, blockScale * widthScale);
        }

        // Model rotation, then root pose, then the 180 degree turn about field_40714; each later
        // operation acts on the vertices first, so the turn happens before the body and model
        // rotations.
        applyModelRotation(matrices, pose);
        applyRootPose(matrices, pose);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));
        applyPose(model, pose, resolvedSkin.slimModel());
        // A null cape texture makes renderCape return at once, both when the entity hides its cape
        // and when the skin has none.
        class_2960 capeTexture = entity.isCapeVisible() ? resolvedSkin.capeTexture() : null;
        // The block position seeds the swing phase, so neighbouring dolls do not swing in step.
        float capeSwing = computeCapeSwing(
            tickDelta,
            entity.method_11016().method_10263(),
            entity.method_11016().method_10264(),
            entity.method_11016().method_10260()
        );
        renderModel(model, matrices, vertexConsumers, light, overlay, resolvedSkin.texture(), capeTexture, capeSwing);
        matrices.method_22909();

        // renderNameTag repeats the world check itself, so other callers get the same item
        // exclusion.
        if (!isItem) {
            renderNameTag(entity, matrices, vertexConsumers, light, textRenderer, entityRenderDispatcher, BLOCK_STANDING_BASE_Y + BLOCK_STANDING_FOOT_CLEARANCE_Y, BLOCK_DOLL_SCALE, 1.0F);
        }
    }

    /**
     * Package-visible and static so other renderers can place a label with their own baseY,
     * dollScale and headRenderScale; it returns early for items, blank tags and distances over 64
     * blocks, and otherwise draws two text passes at a height derived from the pose.
     */
    static void renderNameTag(PlayerDollBlockEntity entity,
                              class_4587 matrices,
                              class_4597 vertexConsumers,
                              int light,
                              class_327 textRenderer,
                              class_898 entityRenderDispatcher,
                              double baseY,
                              float dollScale,
                              float headRenderScale) {
        if (entity.method_10997() == null) {
            return;
        }

        String nameTag = entity.getNameTag();
        if (nameTag == null || nameTag.isBlank()) {
            return;
        }

        class_2338 pos = entity.method_11016();
        // The result is treated as a squared distance to the block centre and compared with the
        // squared limit, so no square root is taken.
        double distanceSquared = entityRenderDispatcher.method_3959(
            pos.method_10263() + 0.5D,
            pos.method_10264() + 0.5D,
            pos.method_10260() + 0.5D
        );
        if (distanceSquared > NAME_TAG_RENDER_DISTANCE_SQUARED) {
            return;
        }

        PlayerDollPose pose = entity.getPose();
        class_2680 state = entity.method_11010();
        class_2350 facing = state != null && state.method_28498(PlayerDollBlock.FACING)
            ? state.method_11654(PlayerDollBlock.FACING)
            : class_2350.field_11043;
        // The pose offsets are turned by the facing the same way the model is; for example facing
        // field_11039 with offsetX 0.2 and offsetZ 0.1 puts the label at x 0.4 and z 0.7.
        double labelX = 0.5D + rotateOffsetX(pose.offsetX, pose.offsetZ, facing);
        double labelZ = 0.5D + rotateOffsetZ(pose.offsetX, pose.offsetZ, facing);
        // Each pose value passes through method_15363 with the same MIN and MAX constants the
        // model path uses, so out-of-range stored values do not push the label away from the head.
        double modelScale = class_3532.method_15363(pose.modelScale, PlayerDollPose.MIN_MODEL_SCALE, PlayerDollPose.MAX_MODEL_SCALE);
        double flattenY = class_3532.method_15363(pose.flattenY, PlayerDollPose.MIN_FLATTEN_Y, PlayerDollPose.MAX_FLATTEN_Y);
        double headScale = class_3532.method_15363(pose.headScale, PlayerDollPose.MIN_PART_SCALE, PlayerDollPose.MAX_PART_SCALE);
        // Divided by 16 to turn the part offset into block units, as the part offsets are in
        // sixteenths; a positive head offset lowers the label.
        double headOffsetY = class_3532.method_15363(pose.headOffsetY, PlayerDollPose.MIN_PART_OFFSET, PlayerDollPose.MAX_PART_OFFSET) / 16.0D;
        // Math.max keeps the head term from going negative, so the label never drops below baseY +
        // offsetY + padding.
        double headTopFromPivot = Math.max(0.0D, headRenderScale * (HEAD_OUTER_TOP_FROM_PIVOT * headScale - headOffsetY));
        // With defaults (baseY 1.15, offsetY 0, dollScale 0.82, every scale 1, no head offset)
        // this is 1.15 + 0.82 * 0.5366 + 0.5, about 2.09 blocks.
        double labelY = baseY
            + pose.offsetY
            + dollScale * modelScale * flattenY * headTopFromPivot
            + NAME_TAG_VERTICAL_PADDING;
        // Color codes in the stored tag are converted before the text component is built.
        class_2561 label = class_2561.method_43470(PlayerDollItemData.translateNameTagColorCodes(nameTag));

        matrices.method_22903();
        matrices.method_22904(labelX, labelY, labelZ);
        matrices.method_22907(entityRenderDispatcher.method_24197());
        // Y is negated because text rows grow downward in text space; 0.025 shrinks text units to
        // a readable size in the world.
        matrices.method_22905(NAME_TAG_TEXT_SCALE, -NAME_TAG_TEXT_SCALE, NAME_TAG_TEXT_SCALE);

        Matrix4f positionMatrix = matrices.method_23760().method_23761();
        // The background opacity comes from the game options with 0.25 as default; 0.25 gives
        // (int) 63.75 = 63 shifted into the alpha byte, 0x3F000000.
        float backgroundOpacity = class_310.method_1551().field_1690.method_19343(0.25F);
        int backgroundColor = (int) (backgroundOpacity * 255.0F) << 24;
        // A negative half width centres the text on the label position.
        float textX = -textRenderer.method_27525(label) / 2.0F;
        // See-through pass with the background first, then the normal text pass on top of it.
        textRenderer.method_30882(
            label,
            textX,
            0.0F,
            NAME_TAG_SEE_THROUGH_COLOR,
            false,
            positionMatrix,
            vertexConsumers,
            class_327.class_6415.field_33994,
            backgroundColor,
            light
        );
        // The second pass is opaque white in the other layer type with no background, drawn over
        // the faint first pass.
        textRenderer.method_30882(
            label,
            textX,
            0.0F,
            0xFFFFFFFF,
            false,
            positionMatrix,
            vertexConsumers,
            class_327.class_6415.field_33993,
            0,
            light
        );
        matrices.method_22909();
    }

    /**
     * Maps the doll-frame X offset into world X for each horizontal facing; vertical facings fall
     * to default and keep the offset as is.
     */
    private static double rotateOffsetX(float offsetX, float offsetZ, class_2350 facing) {
        return switch (facing) {
            case field_11043 -> -offsetX;
            case field_11035 -> offsetX;
            case field_11039 -> -offsetZ;
            case field_11034 -> offsetZ;
            default -> offsetX;
        };
    }

    private static double rotateOffsetZ(float offsetX, float offsetZ, class_2350 facing) {
        return switch (facing) {
            case field_11043 -> -offsetZ;
            case field_11035 -> offsetZ;
            case field_11039 -> offsetX;
            case field_11034 -> -offsetX;
            default -> offsetZ;
        };
    }

    /**
     * True only when the entity has a non-blank name tag.
     */
    @Override
    public boolean method_3563(PlayerDollBlockEntity entity) {
        return entity.getNameTag() != null && !entity.getNameTag().isBlank();
    }

    /**
     * Same as the four-argument form with no embedded skin bytes.
     */
    public static ResolvedSkin resolveSkin(GameProfile profile, String customSkinUrl, boolean customSkinSlim) {
        return resolveSkin(profile, customSkinUrl, customSkinSlim, null);
    }

    /**
     * Order matters: embedded bytes win when they load, the default name beats a custom URL, a
     * custom URL beats the profile's packed textures, and the profile default comes last; remote
     * sources return the fallback texture until their load finishes.
     */
    public static ResolvedSkin resolveSkin(GameProfile profile, String customSkinUrl, boolean customSkinSlim, byte[] customSkinData) {
        // A null profile becomes a random-UUID profile named T_alex, so unless embedded bytes load
        // it always resolves to the default Alex texture.
        GameProfile safeProfile = profile == null ? new GameProfile(UUID.randomUUID(), "T_alex") : profile;
        class_8685 fallbackSkin = class_1068.method_52854(safeProfile);
        PackedSkinData packedSkinData = decodePackedSkinData(safeProfile);
        String profileName = safeProfile.getName() == null ? "" : safeProfile.getName();

        // A failed embedded load returns null and falls through to the next source instead of
        // ending the lookup.
        if (customSkinData != null && customSkinData.length > 0) {
            ResolvedSkin embedded = resolveEmbeddedSkin(customSkinData, customSkinSlim, fallbackSkin);
            if (embedded != null) {
                return embedded;
            }
        }

        if ("T_alex".equalsIgnoreCase(profileName)) {
            return new ResolvedSkin(DEFAULT_ALEX_TEXTURE, true, null);
        }

        if (customSkinUrl != null && !customSkinUrl.isBlank()) {
            class_2960 texture = getOrLoadRemoteSkinTexture(safeProfile.getId(), customSkinUrl, fallbackSkin.comp_1626());
            // Once the remote image has loaded, the slimness detected from its pixels overrides
            // customSkinSlim; before that the flag passed in is used.
            Boolean detectedSlimModel = getKnownRemoteSkinSlimModel(safeProfile.getId(), customSkinUrl);
            boolean slimModel = detectedSlimModel != null ? detectedSlimModel : customSkinSlim;
            return new ResolvedSkin(texture, slimModel, fallbackSkin.comp_1627());
        }

        if (packedSkinData != null) {
            // A remote cape URL yields null while the cape is loading, so no cape is drawn at all
            // until then rather than the fallback cape.
            class_2960 capeTexture = packedSkinData.capeUrl() != null && !packedSkinData.capeUrl().isBlank()
                ? getOrLoadRemoteCapeTexture(safeProfile.getId(), packedSkinData.capeUrl())
                : fallbackSkin.comp_1627();
            return new ResolvedSkin(getOrLoadRemoteSkinTexture(safeProfile.getId(), packedSkinData.textureUrl(), fallbackSkin.comp_1626()), packedSkinData.slimModel(), capeTexture);
        }

        // Slim only when the fallback's model value is field_41122.
        return new ResolvedSkin(fallbackSkin.comp_1626(), fallbackSkin.comp_1629() == class_8685.class_7920.field_41122, fallbackSkin.comp_1627());
    }

    public record ImportedSkin(byte[] data, boolean slim) {
    }

    /**
     * Checks size before reading, decodes, normalizes to a 64x64 layout, detects slim arms and
     * re-encodes as PNG; each failure is reported as an IOException with a message, and the
     * normalized image is closed in every case.
     */
    public static ImportedSkin importSkinFile(Path path) throws IOException {
        long size = Files.size(path);
        if (size <= 0L) {
            throw new IOException("皮肤文件为空");
        }
        if (size > MAX_IMPORT_SKIN_FILE_BYTES) {
            throw new IOException("皮肤文件过大");
        }

        byte[] raw = Files.readAllBytes(path);
        class_1011 image;
        try (InputStream inputStream = new ByteArrayInputStream(raw)) {
            // A decode failure is rethrown with its cause so callers see one exception type.
            image = class_1011.method_4309(inputStream);
        } catch (IOException error) {
            throw new IOException("无法读取皮肤图片", error);
        }

        class_1011 normalized = normalizeSkinImage(image);
        // Null means the image was neither square nor 2:1; normalizeSkinImage has already closed
        // it.
        if (normalized == null) {
            throw new IOException("皮肤尺寸不受支持（需为正方形或 2:1）");
        }
        try {
            boolean slim = isSlimSkin(normalized);
            byte[] encoded = encodePng(normalized);
            // An empty byte array means no PNG writer produced output, which counts as an encode
            // failure.
            if (encoded.length == 0) {
                throw new IOException("皮肤编码失败");
            }
            return new ImportedSkin(encoded, slim);
        } finally {
            normalized.close();
        }
    }

    /**
     * Copies pixels one by one into an ARGB BufferedImage and writes it with ImageIO; the source
     * ints hold alpha, blue, green, red from high byte to low, so the channels are reordered, for
     * example 0xFF112233 becomes 0xFF332211.
     */
    private static byte[] encodePng(class_1011 image) throws IOException {
        int width = image.method_4307();
        int height = image.method_4323();
        BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = image.method_4315(x, y);
                int alpha = (abgr >>> 24) & 0xFF;
                int blue = (abgr >>> 16) & 0xFF;
                int green = (abgr >>> 8) & 0xFF;
                int red = abgr & 0xFF;
                buffered.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(buffered, "png", output);
        return output.toByteArray();
    }

    /**
     * Loads the bytes synchronously on the calling thread the first time a fingerprint is seen; a
     * fingerprint is the length and hex array hash, as in 4096_1f2e3d.
     */
    private static ResolvedSkin resolveEmbeddedSkin(byte[] data, boolean slimFallback, class_8685 fallbackSkin) {
        String fingerprint = data.length + "_" + Integer.toHexString(Arrays.hashCode(data));
        EmbeddedSkinState state = EMBEDDED_SKIN_TEXTURES.computeIfAbsent(
            fingerprint,
            key -> new EmbeddedSkinState(class_2960.method_60655("playerdollmod", "embedded_skins/" + key))
        );
        // A failed state is never retried until onResourceReload clears the map, so bad bytes do
        // not trigger a decode on every frame.
        if (!state.ready && !state.loading && !state.failed) {
            state.loading = true;
            try {
                class_1011 image;
                try (InputStream inputStream = new ByteArrayInputStream(data)) {
                    image = class_1011.method_4309(inputStream);
                }
                // The label embedded only appears in the size warning log; a null result means the
                // size was rejected.
                LoadedRemoteSkin loaded = normalizeRemoteSkinImage(image, "embedded");
                if (loaded == null || loaded.image() == null) {
                    state.failed = true;
                    return null;
                }
                // The texture is attached before ready is set, so no caller gets a texture id that
                // has nothing behind it.
                class_310.method_1551().method_1531().method_4616(state.textureId, new class_1043(loaded.image()));
                state.slimModel = loaded.slimModel();
                state.ready = true;
            } catch (Exception error) {
                LOGGER.warn("Failed to load embedded player doll skin", error);
                state.failed = true;
                return null;
            } finally {
                state.loading = false;
            }
        }
        // Null here also covers a state left by an earlier failed or unfinished load, and the
        // caller falls through to other sources.
        if (!state.ready) {
            return null;
        }
        // slimModel is written from the detected value before ready is set, so the fallback flag
        // matters only if that value is missing.
        boolean slimModel = state.slimModel != null ? state.slimModel : slimFallback;
        return new ResolvedSkin(state.textureId, slimModel, fallbackSkin.comp_1627());
    }

    /**
     * Empties all three state maps; the next render creates new states and loads again, remote
     * ones from the disk cache when a valid file exists.
     */
    public static void onResourceReload() {
        REMOTE_SKIN_TEXTURES.clear();
        REMOTE_CAPE_TEXTURES.clear();
        EMBEDDED_SKIN_TEXTURES.clear();
    }

    /**
     * Returns 0xRRGGBB colors without touching the network: a fixed set for the default name, else
     * colors read from a cached skin file for the custom or packed URL, else colors derived from
     * the name or UUID hash.
     */
    public static int[] resolveCachedSkinPalette(GameProfile profile, String customSkinUrl) {
        GameProfile safeProfile = profile == null ? new GameProfile(UUID.randomUUID(), "T_alex") : profile;
        String profileName = safeProfile.getName() == null ? "" : safeProfile.getName();
        if ("T_alex".equalsIgnoreCase(profileName)) {
            return new int[]{0xC47A55, 0x8B4E34, 0x2D5B8A, 0xD8B38A};
        }
        // A custom URL, once trimmed, takes precedence; only a blank one falls back to the packed
        // profile texture.
        String textureUrl = customSkinUrl == null ? "" : customSkinUrl.trim();
        if (textureUrl.isEmpty()) {
            PackedSkinData packedSkinData = decodePackedSkinData(safeProfile);
            if (packedSkinData != null) {
                textureUrl = packedSkinData.textureUrl();
            }
        }
        if (!textureUrl.isEmpty()) {
            // An empty array means there is no cached file or it could not be read.
            int[] cachedPalette = readCachedSkinPalette(safeProfile.getId(), textureUrl);
            if (cachedPalette.length > 0) {
                return cachedPalette;
            }
        }
        return stableFallbackPalette(profileName, safeProfile.getId());
    }

    /**
     * Slim selects the field_27581 layer and passes true for the model's arm shape; otherwise
     * field_27577 and false.
     */
    public static class_591<class_1309> createPlayerModel(boolean slimModel) {
        return new class_591<>(
            class_310.method_1551().method_31974().method_32072(
                slimModel ? class_5602.field_27581 : class_5602.field_27577
            ),
            slimModel
        );
    }

    /**
     * Angles are radians: roll about Z, yaw about Y, pitch about X, composed in the ZYX order of
     * rotationZYX.
     */
    public static void applyModelRotation(class_4587 matrices, PlayerDollPose pose) {
        matrices.method_22907(new Quaternionf().rotationZYX(
            pose.modelRoll,
            pose.modelYaw,
            pose.modelPitch
        ));
    }

    /**
     * Same composition as applyModelRotation but with the body angles; the render path applies it
     * after the model rotation.
     */
    public static void applyRootPose(class_4587 matrices, PlayerDollPose pose) {
        matrices.method_22907(new Quaternionf().rotationZYX(
            pose.bodyRoll,
            pose.bodyYaw,
            pose.bodyPitch
        ));
    }

    /**
     * Uses the non-slim arm base height.
     */
    public static void applyPose(class_591<class_1309> model, PlayerDollPose pose) {
        applyPose(model, pose, false);
    }

    /**
     * Every base part gets absolute values each call, so a reused model is fully reset; positions
     * are base offsets plus pose offsets, angles come from the pose in radians, and each of the
     * three scale fields gets the same value passed through the pose's part-scale limits.
     */
    public static void applyPose(class_591<class_1309> model, PlayerDollPose pose, boolean slimModel) {
        float bodyScale = getClampedPartScale(pose.bodyScale);
        float headScale = getClampedPartScale(pose.headScale);
        float armScale = getClampedPartScale(pose.armScale);
        float legScale = getClampedPartScale(pose.legScale);

        // The head's third position field is always zero; only X and Y follow the pose.
        model.field_3398.field_3657 = pose.headOffsetX;
        model.field_3398.field_3656 = pose.headOffsetY;
        model.field_3398.field_3655 = 0.0F;
        model.field_3398.field_3675 = pose.headYaw;
        model.field_3398.field_3654 = pose.headPitch;
        model.field_3398.field_3674 = pose.headRoll;
        model.field_3398.field_37938 = headScale;
        model.field_3398.field_37939 = headScale;
        model.field_3398.field_37940 = headScale;

        // The body's angles are forced to zero, so body rotation comes only from applyRootPose on
        // the matrices.
        model.field_3391.field_3657 = pose.bodyOffsetX;
        model.field_3391.field_3656 = pose.bodyOffsetY;
        model.field_3391.field_3655 = 0.0F;
        model.field_3391.field_3654 = 0.0F;
        model.field_3391.field_3675 = 0.0F;
        model.field_3391.field_3674 = 0.0F;
        model.field_3391.field_37938 = bodyScale;
        model.field_3391.field_37939 = bodyScale;
        model.field_3391.field_37940 = bodyScale;

        // Slim arms sit half a unit lower than classic arms; for example a slim left arm with
        // offset Y 1 gets 3.5.
        float armPivotY = slimModel ? 2.5F : 2.0F;
        // Arms start at X 5 and -5 and legs at 1.9 and -1.9, with legs at Y 12, before the pose
        // offsets are added.
        model.field_27433.field_3657 = 5.0F + pose.leftArmOffsetX;
        model.field_27433.field_3656 = armPivotY + pose.leftArmOffsetY;
        model.field_27433.field_3655 = 0.0F;
        model.field_27433.field_3654 = pose.leftArmPitch;
        model.field_27433.field_3675 = pose.leftArmYaw;
        model.field_27433.field_3674 = pose.leftArmRoll;
        model.field_27433.field_37938 = armScale;
        model.field_27433.field_37939 = armScale;
        model.field_27433.field_37940 = armScale;

        model.field_3401.field_3657 = -5.0F + pose.rightArmOffsetX;
        model.field_3401.field_3656 = armPivotY + pose.rightArmOffsetY;
        model.field_3401.field_3655 = 0.0F;
        model.field_3401.field_3654 = pose.rightArmPitch;
        model.field_3401.field_3675 = pose.rightArmYaw;
        model.field_3401.field_3674 = pose.rightArmRoll;
        model.field_3401.field_37938 = armScale;
        model.field_3401.field_37939 = armScale;
        model.field_3401.field_37940 = armScale;

        model.field_3397.field_3657 = -1.9F + pose.leftLegOffsetX;
        model.field_3397.field_3656 = 12.0F + pose.leftLegOffsetY;
        model.field_3392.field_3657 = 1.9F + pose.rightLegOffsetX;
        model.field_3392.field_3656 = 12.0F + pose.rightLegOffsetY;
        // The third leg position comes from method_16439 with the sitting factor and 0 to 0.1, so
        // only legs pitched near the sitting angle change it.
        float leftLegPivotZ = class_3532.method_16439(getLegSittingFactor(pose.leftLegPitch), 0.0F, 0.1F);
        float rightLegPivotZ = class_3532.method_16439(getLegSittingFactor(pose.rightLegPitch), 0.0F, 0.1F);
        model.field_3397.field_3655 = leftLegPivotZ;
        model.field_3392.field_3655 = rightLegPivotZ;
        model.field_3397.field_3654 = pose.leftLegPitch;
        model.field_3397.field_3675 = pose.leftLegYaw;
        model.field_3397.field_3674 = pose.leftLegRoll;
        model.field_3397.field_37938 = legScale;
        model.field_3397.field_37939 = legScale;
        model.field_3397.field_37940 = legScale;
        model.field_3392.field_3654 = pose.rightLegPitch;
        model.field_3392.field_3675 = pose.rightLegYaw;
        model.field_3392.field_3674 = pose.rightLegRoll;
        model.field_3392.field_37938 = legScale;
        model.field_3392.field_37939 = legScale;
        model.field_3392.field_37940 = legScale;

        // These two flags and two values are reset so any state left on the model does not affect
        // the doll.
        model.field_3448 = false;
        model.field_3449 = false;
        model.field_3396 = 0.0F;
        model.field_3447 = 0.0F;

        // Must stay last: the outer parts are updated from the base parts written above.
        syncOuterLayer(model);
    }

    public static void applyDollActions(class_591<class_1309> model, String phaseKey) {
        applyDollActions(model, phaseKey, null);
    }

    /**
     * Actions change base parts after applyPose, so the outer layer is synced again to follow
     * them.
     */
    public static void applyDollActions(class_591<class_1309> model, String phaseKey, Collection<String> enabled) {
        TotemActionPlayer.applyTo(model, phaseKey, enabled);
        syncOuterLayer(model);
    }

    private static float getClampedPartScale(float value) {
        return class_3532.method_15363(value, PlayerDollPose.MIN_PART_SCALE, PlayerDollPose.MAX_PART_SCALE);
    }

    public static void renderModel(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers,
                                   int light, int overlay, class_2960 texture) {
        renderModel(model, matrices, vertexConsumers, light, overlay, texture, null);
    }

    public static void renderModel(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers,
                                   int light, int overlay, class_2960 texture, class_2960 capeTexture) {
        renderModel(model, matrices, vertexConsumers, light, overlay, texture, capeTexture, 0.0F);
    }

    /**
     * Draws base, then outer, then cape; afterwards the base parts are left hidden and the outer
     * parts visible, so any later draw of this model must set visibility again.
     */
    public static void renderModel(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers,
                                   int light, int overlay, class_2960 texture, class_2960 capeTexture, float capeSwing) {
        renderBaseLayer(model, matrices, vertexConsumers, light, overlay, texture);
        renderOuterLayer(model, matrices, vertexConsumers, light, overlay, texture);
        renderCape(model, matrices, vertexConsumers, light, overlay, capeTexture, capeSwing);
    }

    /**
     * Time is the world's method_8510 value plus tickDelta (0 without a world); the sine advances
     * 0.1 radians per tick, a period of about 63 ticks, with an amplitude of 6.5 degrees.
     */
    public static float computeCapeSwing(float tickDelta, double x, double y, double z) {
        class_310 client = class_310.method_1551();
        float time = (client.field_1687 != null ? client.field_1687.method_8510() : 0L) + tickDelta;
        // For position (1, 64, 2) the phase is 0.513 + 23.744 + 1.638 = 25.895, so at time 0 the
        // swing is 6.5 * sin(25.895), about 4.5 degrees.
        double phase = x * 0.513D + y * 0.371D + z * 0.819D;
        return (float) (Math.sin(time * 0.1D + phase) * 6.5D);
    }

    public static void renderCape(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers,
                                  int light, int overlay, class_2960 capeTexture) {
        renderCape(model, matrices, vertexConsumers, light, overlay, capeTexture, 0.0F);
    }

    /**
     * The cape is shifted 0.125 along Z, tilted 6 degrees plus the swing about field_40714 and
     * turned 180 degrees about field_40716, all inside its own matrix entry so the body transform
     * is restored afterwards.
     */
    public static void renderCape(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers,
                                  int light, int overlay, class_2960 capeTexture, float capeSwing) {
        if (capeTexture == null) {
            return;
        }
        matrices.method_22903();
        matrices.method_46416(0.0f, 0.0f, 0.125f);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(6.0f + capeSwing));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        class_4588 cape = vertexConsumers.getBuffer(class_1921.method_23572(capeTexture));
        model.method_2823(matrices, cape, light, overlay);
        matrices.method_22909();
    }

    private static void renderBaseLayer(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers,
                                        int light, int overlay, class_2960 texture) {
        // Base parts on and outer parts off, so this pass draws only the inner geometry with the
        // skin texture.
        setBasePartsVisible(model, true);
        setOuterPartsVisible(model, false);
        class_4588 base = vertexConsumers.getBuffer(class_1921.method_23580(texture));
        model.method_60879(matrices, base, light, overlay);
    }

    private static void renderOuterLayer(class_591<class_1309> model, class_4587 matrices, class_4597 vertexConsumers,
                                         int light, int overlay, class_2960 texture) {
        // The reverse visibility of renderBaseLayer, scaled by OUTER_LAYER_SCALE inside its own
        // matrix entry so the scale does not leak to the cape.
        setBasePartsVisible(model, false);
        setOuterPartsVisible(model, true);
        matrices.method_22903();
        matrices.method_22905(OUTER_LAYER_SCALE, OUTER_LAYER_SCALE, OUTER_LAYER_SCALE);
        class_4588 outer = vertexConsumers.getBuffer(class_1921.method_23580(texture));
        model.method_60879(matrices, outer, light, overlay);
        matrices.method_22909();
    }

    /**
     * Covers the six base parts: head, body, both arms and both legs.
     */
    private static void setBasePartsVisible(class_591<class_1309> model, boolean visible) {
        model.field_3398.field_3665 = visible;
        model.field_3391.field_3665 = visible;
        model.field_27433.field_3665 = visible;
        model.field_3401.field_3665 = visible;
        model.field_3397.field_3665 = visible;
        model.field_3392.field_3665 = visible;
    }

    /**
     * Covers the six outer parts matching the base parts in setBasePartsVisible.
     */
    private static void setOuterPartsVisible(class_591<class_1309> model, boolean visible) {
        model.field_3394.field_3665 = visible;
        model.field_3483.field_3665 = visible;
        model.field_3484.field_3665 = visible;
        model.field_3486.field_3665 = visible;
        model.field_3482.field_3665 = visible;
        model.field_3479.field_3665 = visible;
    }

    /**
     * Each outer part is updated from its base part through method_17138, so this must run after
     * any change to the base parts.
     */
    public static void syncOuterLayer(class_591<class_1309> model) {
        model.field_3394.method_17138(model.field_3398);
        model.field_3483.method_17138(model.field_3391);
        model.field_3484.method_17138(model.field_27433);
        model.field_3486.method_17138(model.field_3401);
        model.field_3482.method_17138(model.field_3397);
        model.field_3479.method_17138(model.field_3392);
    }

    /**
     * Gives 1 at a leg pitch of -1.57 and falls linearly to 0 over 1.2 radians; for example pitch
     * -0.97 gives delta 0.6, so 1 - 0.5 = 0.5, and pitch 0 gives delta 1.57, bounded to 1, so 0.
     */
    private static float getLegSittingFactor(float legPitch) {
        float delta = Math.abs(legPitch - SITTING_LEG_PITCH);
        return 1.0F - class_3532.method_15363(delta / SITTING_BLEND_RANGE, 0.0F, 1.0F);
    }

    /**
     * Returns the fallback until the state is ready; the unlocked check skips the lock on most
     * frames and the repeat inside the lock lets only one thread start a load per delay window.
     */
    private static class_2960 getOrLoadRemoteSkinTexture(UUID ownerUuid, String textureUrl, class_2960 fallbackTexture) {
        if (textureUrl == null || textureUrl.isBlank()) {
            return fallbackTexture;
        }

        class_310 client = class_310.method_1551();
        String stateKey = buildRemoteSkinStateKey(ownerUuid, textureUrl);
        RemoteSkinTextureState state = REMOTE_SKIN_TEXTURES.computeIfAbsent(stateKey, key -> createRemoteSkinState(ownerUuid, textureUrl));
        if (state.ready) {
            return state.textureId;
        }

        long now = System.currentTimeMillis();
        // lastAttemptTimeMs starts at 0, so the first request for a key always starts a load.
        if (!state.loading && now - state.lastAttemptTimeMs >= REMOTE_SKIN_RETRY_DELAY_MS) {
            synchronized (state) {
                if (!state.loading && now - state.lastAttemptTimeMs >= REMOTE_SKIN_RETRY_DELAY_MS) {
                    state.loading = true;
                    state.lastAttemptTimeMs = now;
                    scheduleRemoteSkinLoad(client, state, textureUrl);
                }
            }
        }
        return fallbackTexture;
    }

    /**
     * With an owner the key is uuid|url, so the same URL for two owners gets two states; without
     * one it is the URL alone.
     */
    private static String buildRemoteSkinStateKey(UUID ownerUuid, String textureUrl) {
        if (ownerUuid == null) {
            return textureUrl;
        }
        return ownerUuid + "|" + textureUrl;
    }

    /**
     * The cache key names both the disk file and the texture id, so a texture reloaded after a
     * reload lands on the same file.
     */
    private static RemoteSkinTextureState createRemoteSkinState(UUID ownerUuid, String textureUrl) {
        String cacheKey = buildRemoteSkinCacheKey(ownerUuid, textureUrl);
        class_2960 textureId = class_2960.method_60655("playerdollmod", "remote_skins/" + cacheKey);
        return new RemoteSkinTextureState(textureId, cacheKey);
    }

    private static String buildRemoteSkinCacheKey(UUID ownerUuid, String textureUrl) {
        if (ownerUuid != null) {
            // one owner may have several skins and capes: the key names the texture too, as the state key does
            return UUID.nameUUIDFromBytes(buildRemoteSkinStateKey(ownerUuid, textureUrl).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        }
        // A name-based UUID of the key with hyphens removed gives 32 hex characters usable in file
        // names and texture paths.
        return UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * The file lives under the client's field_1697 directory in playerdollmod-cache/skins; capes
     * use the sibling capes folder.
     */
    private static File getRemoteSkinCacheFile(class_310 client, String cacheKey) {
        return client.field_1697.toPath()
            .resolve("playerdollmod-cache")
            .resolve("skins")
            .resolve(cacheKey + ".png")
            .toFile();
    }

    private static File getRemoteCapeCacheFile(class_310 client, String cacheKey) {
        return client.field_1697.toPath()
            .resolve("playerdollmod-cache")
            .resolve("capes")
            .resolve(cacheKey + ".png")
            .toFile();
    }

    /**
     * Unlike skins, there is no fallback: null is returned until the cape is ready.
     */
    private static class_2960 getOrLoadRemoteCapeTexture(UUID ownerUuid, String capeUrl) {
        if (capeUrl == null || capeUrl.isBlank()) {
            return null;
        }

        class_310 client = class_310.method_1551();
        String stateKey = buildRemoteSkinStateKey(ownerUuid, capeUrl);
        RemoteCapeTextureState state = REMOTE_CAPE_TEXTURES.computeIfAbsent(stateKey, key -> createRemoteCapeState(ownerUuid, capeUrl));
        if (state.ready) {
            return state.textureId;
        }

        long now = System.currentTimeMillis();
        if (!state.loading && now - state.lastAttemptTimeMs >= REMOTE_SKIN_RETRY_DELAY_MS) {
            synchronized (state) {
                if (!state.loading && now - state.lastAttemptTimeMs >= REMOTE_SKIN_RETRY_DELAY_MS) {
                    state.loading = true;
                    state.lastAttemptTimeMs = now;
                    scheduleRemoteCapeLoad(client, state, capeUrl);
                }
            }
        }
        return null;
    }

    private static RemoteCapeTextureState createRemoteCapeState(UUID ownerUuid, String capeUrl) {
        String cacheKey = buildRemoteSkinCacheKey(ownerUuid, capeUrl);
        class_2960 textureId = class_2960.method_60655("playerdollmod", "remote_capes/" + cacheKey);
        return new RemoteCapeTextureState(textureId, cacheKey);
    }

    /**
     * Loading runs on the method_18349 executor; a null image clears loading so a retry can start
     * after the delay, and a success attaches the texture on the client thread before marking it
     * ready.
     */
    private static void scheduleRemoteCapeLoad(class_310 client, RemoteCapeTextureState state, String capeUrl) {
        CompletableFuture.supplyAsync(() -> loadRemoteCapeTexture(client, state.cacheKey, capeUrl), class_156.method_18349())
            .thenAccept(image -> {
                if (image == null) {
                    state.loading = false;
                    return;
                }
                client.execute(() -> {
                    client.method_1531().method_4616(state.textureId, new class_1043(image));
                    state.ready = true;
                    state.loading = false;
                });
            })
            .exceptionally(error -> {
                LOGGER.warn("Failed to load remote player doll cape from {}", capeUrl, error);
                state.loading = false;
                return null;
            });
    }

    /**
     * Runs on the worker thread: a cached file with a valid PNG signature is read directly, a
     * broken or unreadable one is deleted, and otherwise the cape is downloaded, written to the
     * cache as a best effort and returned; any download or decode failure yields null.
     */
    private static class_1011 loadRemoteCapeTexture(class_310 client, String cacheKey, String capeUrl) {
        File cacheFile = getRemoteCapeCacheFile(client, cacheKey);
        File parent = cacheFile.getParentFile();
        // A failed mkdirs is only logged; the later cache write then fails and is logged too, and
        // the image is still returned.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LOGGER.warn("Failed to create cape cache directory {}", parent);
        }

        if (cacheFile.isFile()) {
            if (hasValidPngSignature(cacheFile.toPath())) {
                try (InputStream inputStream = Files.newInputStream(cacheFile.toPath())) {
                    return class_1011.method_4309(inputStream);
                } catch (IOException error) {
                    LOGGER.warn("Failed to read cached player doll cape {}", cacheFile, error);
                    try {
                        Files.deleteIfExists(cacheFile.toPath());
                    } catch (IOException deleteError) {
                        LOGGER.warn("Failed to delete broken cached player doll cape {}", cacheFile, deleteError);
                    }
                }
            } else {
                LOGGER.warn("Discarding broken cached player doll cape {}", cacheFile);
                try {
                    Files.deleteIfExists(cacheFile.toPath());
                } catch (IOException deleteError) {
                    LOGGER.warn("Failed to delete broken cached player doll cape {}", cacheFile, deleteError);
                }
            }
        }

        try {
            byte[] bytes = RemoteSkinFetchUtil.downloadBytes(
                capeUrl,
                client.method_1487(),
                "image/png,image/*;q=0.8,*/*;q=0.5"
            );
            if (bytes == null || bytes.length == 0) {
                LOGGER.warn("Failed to download player doll cape {}", capeUrl);
                return null;
            }

            class_1011 image = class_1011.method_49277(bytes);
            try {
                // A failed cache write only means the next session downloads again.
                image.method_4314(cacheFile.toPath());
            } catch (IOException error) {
                LOGGER.warn("Failed to cache player doll cape {}", cacheFile, error);
            }
            return image;
        } catch (Exception error) {
            LOGGER.warn("Failed to download player doll cape {}", capeUrl, error);
            return null;
        }
    }

    /**
     * Uses the same cache key as the skin loader so it finds files written there; missing,
     * unsigned or unreadable files give an empty array and no download is started.
     */
    private static int[] readCachedSkinPalette(UUID ownerUuid, String textureUrl) {
        File cacheFile = getRemoteSkinCacheFile(class_310.method_1551(), buildRemoteSkinCacheKey(ownerUuid, textureUrl));
        if (!cacheFile.isFile() || !hasValidPngSignature(cacheFile.toPath())) {
            return new int[0];
        }
        try (InputStream inputStream = Files.newInputStream(cacheFile.toPath());
             class_1011 image = class_1011.method_4309(inputStream)) {
            return skinPalette(image);
        } catch (IOException ignored) {
            return new int[0];
        }
    }

    /**
     * Averages six regions given as minX, minY, maxX, maxY (max exclusive), each bounded by the
     * image size, and keeps up to six distinct colors; on a 64x32 image the last two regions
     * become zero-height and are skipped.
     */
    private static int[] skinPalette(class_1011 image) {
        int[] colors = new int[6];
        int count = 0;
        int width = image.method_4307();
        int height = image.method_4323();
        int[][] regions = {
            {8, 8, 16, 16},   // head front
            {20, 20, 28, 32}, // torso front
            {44, 20, 52, 32}, // right arm front
            {4, 20, 12, 32},  // right leg
            {36, 52, 44, 64}, // left arm
            {52, 52, 60, 64}  // left sleeve
        };
        for (int[] region : regions) {
            int color = averageRegionRgb(image, Math.min(region[0], width), Math.min(region[1], height),
                Math.min(region[2], width), Math.min(region[3], height));
            if (color >= 0 && !containsSimilarColor(colors, count, color)) {
                colors[count++] = color;
            }
        }
        // A single fixed color is returned when every region was transparent or empty.
        if (count == 0) {
            return new int[]{0xC47A55};
        }
        return Arrays.copyOf(colors, count);
    }

    /**
     * Pixels with alpha under 128 are ignored; channels are read with red in the low byte, as in
     * encodePng, and returned as 0xRRGGBB, which is never negative, so -1 can mark an empty
     * region.
     */
    private static int averageRegionRgb(class_1011 image, int minX, int minY, int maxX, int maxY) {
        long red = 0L;
        long green = 0L;
        long blue = 0L;
        int count = 0;
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                int color = image.method_4315(x, y);
                int alpha = (color >>> 24) & 0xFF;
                if (alpha < 128) {
                    continue;
                }
                red += color & 0xFF;
                green += (color >>> 8) & 0xFF;
                blue += (color >>> 16) & 0xFF;
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        int avgRed = (int) (red / count);
        int avgGreen = (int) (green / count);
        int avgBlue = (int) (blue / count);
        return (avgRed << 16) | (avgGreen << 8) | avgBlue;
    }

    /**
     * Colors count as similar when the summed channel differences are under 42; for example
     * 0xC47A55 and 0xC07050 differ by 4 + 10 + 5 = 19.
     */
    private static boolean containsSimilarColor(int[] colors, int count, int color) {
        for (int i = 0; i < count; i++) {
            int other = colors[i];
            int redDelta = Math.abs(((other >> 16) & 0xFF) - ((color >> 16) & 0xFF));
            int greenDelta = Math.abs(((other >> 8) & 0xFF) - ((color >> 8) & 0xFF));
            int blueDelta = Math.abs((other & 0xFF) - (color & 0xFF));
            if (redDelta + greenDelta + blueDelta < 42) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the name's hash, or the UUID string's when the name is blank, so a given profile always
     * gets the same three colors; a hash of 400 gives 400 % 360 = 40, a hue of 0.111, and
     * neighbours shifted by +0.08 and -0.08.
     */
    private static int[] stableFallbackPalette(String name, UUID uuid) {
        int hash = (name == null || name.isBlank() ? String.valueOf(uuid) : name).hashCode();
        float hue = (hash & 0x7FFFFFFF) % 360 / 360.0F;
        return new int[]{
            Color.HSBtoRGB(hue, 0.45F, 0.88F) & 0xFFFFFF,
            Color.HSBtoRGB((hue + 0.08F) % 1.0F, 0.55F, 0.75F) & 0xFFFFFF,
            Color.HSBtoRGB((hue + 0.92F) % 1.0F, 0.35F, 0.95F) & 0xFFFFFF
        };
    }

    /**
     * Null until a load has finished, because slimModel is only set on success; resolveSkin then
     * uses the caller's flag.
     */
    private static Boolean getKnownRemoteSkinSlimModel(UUID ownerUuid, String textureUrl) {
        String stateKey = buildRemoteSkinStateKey(ownerUuid, textureUrl);
        RemoteSkinTextureState state = REMOTE_SKIN_TEXTURES.get(stateKey);
        return state == null ? null : state.slimModel;
    }

    /**
     * Same flow as the cape loader, but slimModel is set on the client thread together with the
     * texture, just before ready.
     */
    private static void scheduleRemoteSkinLoad(class_310 client, RemoteSkinTextureState state, String textureUrl) {
        CompletableFuture
            .<LoadedRemoteSkin>supplyAsync(() -> loadRemoteSkinTexture(client, state.cacheKey, textureUrl), class_156.method_18349())
            .thenAccept(result -> {
                if (result == null || result.image() == null) {
                    state.loading = false;
                    return;
                }
                client.execute(() -> {
                    state.slimModel = result.slimModel();
                    client.method_1531().method_4616(state.textureId, new class_1043(result.image()));
                    state.ready = true;
                    state.loading = false;
                });
            })
            .exceptionally(error -> {
                LOGGER.warn("Failed to load remote player doll skin from {}", textureUrl, error);
                state.loading = false;
                return null;
            });
    }

    /**
     * Runs on the worker thread: a cached file is normalized and rewritten if normalization
     * changed it, a file that fails normalization is deleted without a download, and otherwise the
     * skin is downloaded, normalized, cached and returned, with null on any failure.
     */
    private static LoadedRemoteSkin loadRemoteSkinTexture(class_310 client, String cacheKey, String textureUrl) {
        File cacheFile = getRemoteSkinCacheFile(client, cacheKey);
        File parent = cacheFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LOGGER.warn("Failed to create skin cache directory {}", parent);
        }

        if (cacheFile.isFile()) {
            if (hasValidPngSignature(cacheFile.toPath())) {
                try (InputStream inputStream = Files.newInputStream(cacheFile.toPath())) {
                    class_1011 cachedImage = class_1011.method_4309(inputStream);
                    LoadedRemoteSkin loadedSkin = normalizeRemoteSkinImage(cachedImage, textureUrl);
                    if (loadedSkin == null || loadedSkin.image() == null) {
                        // Deleting the rejected file makes the next attempt, after the retry
                        // delay, download afresh.
                        Files.deleteIfExists(cacheFile.toPath());
                        return null;
                    }
                    if (loadedSkin.wasResized()) {
                        // Rewriting the expanded or resized image means the next read needs no
                        // conversion.
                        loadedSkin.image().method_4314(cacheFile.toPath());
                    }
                    return loadedSkin;
                } catch (IOException error) {
                    LOGGER.warn("Failed to read cached player doll skin {}", cacheFile, error);
                    try {
                        Files.deleteIfExists(cacheFile.toPath());
                    } catch (IOException deleteError) {
                        LOGGER.warn("Failed to delete broken cached player doll skin {}", cacheFile, deleteError);
                    }
                }
            } else {
                LOGGER.warn("Discarding broken cached player doll skin {}", cacheFile);
                try {
                    Files.deleteIfExists(cacheFile.toPath());
                } catch (IOException deleteError) {
                    LOGGER.warn("Failed to delete broken cached player doll skin {}", cacheFile, deleteError);
                }
            }
        }

        try {
            byte[] bytes = RemoteSkinFetchUtil.downloadBytes(
                textureUrl,
                client.method_1487(),
                "image/png,image/*;q=0.8,*/*;q=0.5"
            );
            if (bytes == null || bytes.length == 0) {
                LOGGER.warn("Failed to download player doll skin {}", textureUrl);
                return null;
            }

            class_1011 rawImage = class_1011.method_49277(bytes);
            // Normalized before caching, so the disk cache only ever holds the 64-pixel-wide
            // layout produced here.
            LoadedRemoteSkin loadedSkin = normalizeRemoteSkinImage(rawImage, textureUrl);
            if (loadedSkin == null || loadedSkin.image() == null) {
                return null;
            }
            try {
                loadedSkin.image().method_4314(cacheFile.toPath());
            } catch (IOException error) {
                LOGGER.warn("Failed to cache player doll skin {}", cacheFile, error);
            }
            return loadedSkin;
        } catch (Exception error) {
            LOGGER.warn("Failed to download player doll skin {}", textureUrl, error);
            return null;
        }
    }

    /**
     * Slim detection runs before legacy expansion and only on 64-high images, so a 64x32 skin is
     * always classic; expansion counts as a resize, and partial alpha is made opaque last.
     */
    private static LoadedRemoteSkin normalizeRemoteSkinImage(class_1011 image, String textureUrl) {
        if (image == null) {
            return null;
        }

        int rawWidth = image.method_4307();
        int rawHeight = image.method_4323();
        class_1011 normalized = standardizeSkinImageSize(image, textureUrl);
        if (normalized == null) {
            return null;
        }
        boolean wasResized = rawWidth != normalized.method_4307() || rawHeight != normalized.method_4323();
        boolean slimModel = normalized.method_4323() == 64 && detectSlimModel(normalized);
        boolean legacyLayout = normalized.method_4323() == 32;
        if (legacyLayout) {
            normalized = expandLegacySkinLayout(normalized);
            if (normalized == null) {
                return null;
            }
            wasResized = true;
        }

        normalizeAlpha(normalized);
        return new LoadedRemoteSkin(normalized, slimModel, wasResized);
    }

    /**
     * The same steps as normalizeRemoteSkinImage without slim detection; builtin only appears in
     * the size warning.
     */
    public static class_1011 normalizeSkinImage(class_1011 image) {
        if (image == null) {
            return null;
        }

        class_1011 normalized = standardizeSkinImageSize(image, "builtin");
        if (normalized == null) {
            return null;
        }
        if (normalized.method_4323() == 32) {
            normalized = expandLegacySkinLayout(normalized);
            if (normalized == null) {
                return null;
            }
        }

        normalizeAlpha(normalized);
        return normalized;
    }

    /**
     * Only a 64x64 image can be reported slim.
     */
    public static boolean isSlimSkin(class_1011 image) {
        return detectSlimModel(image);
    }

    /**
     * 64x32 and 64x64 pass unchanged; other squares scale to 64x64 (128x128 to 64x64), other 2:1
     * images to 64x32 (100x50 to 64x32), and anything else, such as 64x48, is closed and rejected,
     * so callers must not touch the image after a null.
     */
    private static class_1011 standardizeSkinImageSize(class_1011 image, String textureUrl) {
        int width = image.method_4307();
        int height = image.method_4323();
        if (width == 64 && (height == 32 || height == 64)) {
            return image;
        }
        if (width == height) {
            return scaleSkinImage(image, 64, 64);
        }
        if (width == height * 2) {
            return scaleSkinImage(image, 64, 32);
        }

        image.close();
        LOGGER.warn("Discarding incorrectly sized ({}x{}) skin texture from {}", width, height, textureUrl);
        return null;
    }

    /**
     * Nearest-neighbour sampling: each target pixel reads the source at y * height / target
     * height; scaling 128 to 64, target row 10 reads row 20; the source is closed once copied.
     */
    private static class_1011 scaleSkinImage(class_1011 image, int targetWidth, int targetHeight) {
        if (image.method_4307() == targetWidth && image.method_4323() == targetHeight) {
            return image;
        }

        class_1011 scaledImage = new class_1011(targetWidth, targetHeight, true);
        for (int y = 0; y < targetHeight; y++) {
            int sourceY = y * image.method_4323() / targetHeight;
            for (int x = 0; x < targetWidth; x++) {
                int sourceX = x * image.method_4307() / targetWidth;
                scaledImage.method_4305(x, y, image.method_4315(sourceX, sourceY));
            }
        }
        image.close();
        return scaledImage;
    }

    /**
     * The legacy image is copied into the top half of a new 64x64 image, method_4326 is run on the
     * lower 64x32 area with 0, and the lower regions are filled with mirrored copies; the legacy
     * image is always closed, and on error the new one is closed as well.
     */
    private static class_1011 expandLegacySkinLayout(class_1011 legacyImage) {
        class_1011 expandedImage = new class_1011(64, 64, true);
        try {
            expandedImage.method_4317(legacyImage);
            expandedImage.method_4326(0, 32, 64, 32, 0);
            copyRectSafe(expandedImage, legacyImage, 4, 16, 16, 32, 4, 4);
            copyRectSafe(expandedImage, legacyImage, 8, 16, 16, 32, 4, 4);
            copyRectSafe(expandedImage, legacyImage, 0, 20, 24, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 4, 20, 16, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 8, 20, 8, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 12, 20, 16, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 40, 20, 0, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 44, 16, -8, 32, 4, 4);
            copyRectSafe(expandedImage, legacyImage, 48, 16, -8, 32, 4, 4);
            copyRectSafe(expandedImage, legacyImage, 40, 20, 0, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 44, 20, -8, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 48, 20, -16, 32, 4, 12);
            copyRectSafe(expandedImage, legacyImage, 52, 20, -8, 32, 4, 12);
            return expandedImage;
        } catch (RuntimeException | Error error) {
            expandedImage.close();
            throw error;
        } finally {
            legacyImage.close();
        }
    }

    /**
     * Skips the whole copy silently if either rectangle falls outside its image; inside, columns
     * are reversed, so with srcX 4 and width 4 the first destination column reads source column 7.
     */
    private static void copyRectSafe(class_1011 dst, class_1011 src, int srcX, int srcY, int offsetX, int offsetY, int w, int h) {
        int dstX = srcX + offsetX;
        int dstY = srcY + offsetY;
        if (dstX < 0 || dstY < 0 || srcX < 0 || srcY < 0 || dstX + w > dst.method_4307() || dstY + h > dst.method_4323()
            || srcX + w > src.method_4307() || srcY + h > src.method_4323()) return;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst.method_4305(dstX + x, dstY + y, src.method_4315(srcX + w - 1 - x, srcY + y));
            }
        }
    }

    /**
     * Any alpha from 1 to 254 becomes 255, as 0x80ABCDEF becomes 0xFFABCDEF; fully transparent
     * pixels stay 0 so slim detection and palette averaging still see them.
     */
    private static void normalizeAlpha(class_1011 image) {
        int w = image.method_4307();
        int h = image.method_4323();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = image.method_4315(x, y);
                int alpha = (color >>> 24) & 0xFF;
                if (alpha > 0 && alpha < 255) {
                    image.method_4305(x, y, color | 0xFF000000);
                }
            }
        }
    }

    /**
     * Slim only when all eight checked arm pixels have alpha 0; non-64x64 images are classic.
     */
    private static boolean detectSlimModel(class_1011 image) {
        if (image == null || image.method_4307() != 64 || image.method_4323() != 64) {
            return false;
        }
        return isTransparent(image, 46, 52) && isTransparent(image, 47, 52)
            && isTransparent(image, 54, 20) && isTransparent(image, 55, 20)
            && isTransparent(image, 46, 63) && isTransparent(image, 47, 63)
            && isTransparent(image, 54, 31) && isTransparent(image, 55, 31);
    }

    private static boolean isTransparent(class_1011 image, int x, int y) {
        return (image.method_4315(x, y) >>> 24 & 0xFF) == 0;
    }

    /**
     * Compares the first eight bytes with the fixed PNG signature; a shorter file or a read error
     * counts as invalid.
     */
    private static boolean hasValidPngSignature(Path path) {
        try (InputStream inputStream = Files.newInputStream(path)) {
            byte[] bytes = inputStream.readNBytes(8);
            return bytes.length == 8
                && (bytes[0] & 0xFF) == 0x89
                && bytes[1] == 'P'
                && bytes[2] == 'N'
                && bytes[3] == 'G'
                && bytes[4] == '\r'
                && bytes[5] == '\n'
                && bytes[6] == 0x1A
                && bytes[7] == '\n';
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Reads the first textures property, decodes it from Base64 as UTF-8 JSON, and needs
     * textures.SKIN.url; metadata.model equal to slim in any case sets slim arms, and a CAPE url
     * is kept only when it is a primitive.
     */
    private static PackedSkinData decodePackedSkinData(GameProfile profile) {
        Property property = profile.getProperties().get("textures").stream().findFirst().orElse(null);
        if (property == null || property.value() == null || property.value().isBlank()) {
            return null;
        }

        try {
            String decoded = new String(Base64.getDecoder().decode(property.value()), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(decoded).getAsJsonObject();
            if (!root.has("textures") || !root.get("textures").isJsonObject()) {
                return null;
            }
            JsonObject textures = root.getAsJsonObject("textures");
            if (!textures.has("SKIN") || !textures.get("SKIN").isJsonObject()) {
                return null;
            }
            JsonObject skin = textures.getAsJsonObject("SKIN");
            if (!skin.has("url")) {
                return null;
            }

            String textureUrl = skin.get("url").getAsString();
            boolean slimModel = false;
            if (skin.has("metadata") && skin.get("metadata").isJsonObject()) {
                JsonObject metadata = skin.getAsJsonObject("metadata");
                slimModel = metadata.has("model") && "slim".equalsIgnoreCase(metadata.get("model").getAsString());
            }
            if (textureUrl == null || textureUrl.isBlank()) {
                return null;
            }
            String capeUrl = null;
            if (textures.has("CAPE") && textures.get("CAPE").isJsonObject()) {
                JsonObject cape = textures.getAsJsonObject("CAPE");
                if (cape.has("url") && cape.get("url").isJsonPrimitive()) {
                    capeUrl = cape.get("url").getAsString();
                }
            }
            return new PackedSkinData(textureUrl, slimModel, capeUrl);
        } catch (Exception error) {
            LOGGER.debug("Failed to decode packed player skin for {}", profile.getName(), error);
            return null;
        }
    }

    private record PackedSkinData(String textureUrl, boolean slimModel, String capeUrl) {
    }

    /**
     * Shared by the render thread and the worker; the volatile flags make writes from one visible
     * to the other, and ready is only set after the texture is attached.
     */
    private static final class RemoteSkinTextureState {
        private final class_2960 textureId;
        private final String cacheKey;
        private volatile boolean ready;
        private volatile boolean loading;
        private volatile Boolean slimModel;
        private volatile long lastAttemptTimeMs;

        private RemoteSkinTextureState(class_2960 textureId, String cacheKey) {
            this.textureId = textureId;
            this.cacheKey = cacheKey;
        }
    }

    /**
     * Same lifecycle as the skin state without slim detection.
     */
    private static final class RemoteCapeTextureState {
        private final class_2960 textureId;
        private final String cacheKey;
        private volatile boolean ready;
        private volatile boolean loading;
        private volatile long lastAttemptTimeMs;

        private RemoteCapeTextureState(class_2960 textureId, String cacheKey) {
            this.textureId = textureId;
            this.cacheKey = cacheKey;
        }
    }

    /**
     * Unlike the remote states, failed is sticky, so a broken embedded image is decoded at most
     * once per reload.
     */
    private static final class EmbeddedSkinState {
        private final class_2960 textureId;
        private volatile boolean ready;
        private volatile boolean loading;
        private volatile boolean failed;
        private volatile Boolean slimModel;

        private EmbeddedSkinState(class_2960 textureId) {
            this.textureId = textureId;
        }
    }

    /**
     * wasResized tells the disk-cache path to rewrite its file.
     */
    private record LoadedRemoteSkin(class_1011 image, boolean slimModel, boolean wasResized) {
    }

    /**
     * Applies an additional transform based on where the item is being rendered.
     */
    private void applyItemTransformByMode(class_4587 matrices, float modelScale, float flattenY, float widthScale) {
        // Modes outside the branches below, including NONE, keep the defaults set here.
        String mode = CURRENT_ITEM_MODE.get();
        boolean showBackInFrame = CURRENT_ITEM_FRAME_BACK_VIEW.get();
        boolean firstPersonLeftHand = "FIRST_PERSON_LEFT_HAND".equals(mode);
        boolean firstPersonRightHand = "FIRST_PERSON_RIGHT_HAND".equals(mode);
        boolean thirdPersonLeftHand = "THIRD_PERSON_LEFT_HAND".equals(mode);
        boolean thirdPersonRightHand = "THIRD_PERSON_RIGHT_HAND".equals(mode);
        // Left-hand modes use -1 to mirror X position, yaw and roll; first-person left puts x at
        // 0.36, yaw at 24 and roll at 8.
        float handSign = firstPersonLeftHand || thirdPersonLeftHand ? -1.0F : 1.0F;

        double x = 0.5D;
        double y = 0.82D;
        double z = 0.5D;
        float scale = 0.42F;
        float pitch = 0.0F;
        float yaw = -12.0F;
        float roll = 0.0F;

        // 手持摆放：左右手镜像只改变手侧，不改变模型正反面。
        if (firstPersonLeftHand || firstPersonRightHand) {
            x = 0.5D + handSign * 0.14D;
            y = 0.60D;
            z = 0.35D;
            scale = 0.30F;
            pitch = -4.0F;
            yaw = -24.0F * handSign;
            roll = -8.0F * handSign;
        } else if (thirdPersonLeftHand || thirdPersonRightHand) {
            x = 0.5D + handSign * 0.12D;
            y = 0.68D;
            z = 0.46D;
            scale = 0.33F;
            yaw = -18.0F * handSign;
            roll = -6.0F * handSign;
        } else if ("GROUND".equals(mode)) {
            y = 0.44D;
            scale = 0.26F;
            yaw = 0.0F;
        } else if ("FIXED".equals(mode)) {
            // 展示框显示背面时不旋转，否则模型绕 Y 轴转 180°。
            y = 0.76D;
            scale = 0.38F;
            yaw = showBackInFrame ? 0.0F : 180.0F;
        } else if ("GUI".equals(mode)) {
            // 物品栏预览：可选的预览朝向与缩放。
            y = 0.73D;
            scale = 0.45F;
            pitch = 0.0F;
            Float previewYaw = CURRENT_GUI_PREVIEW_YAW.get();
            yaw = previewYaw != null ? previewYaw : -16.0F;
            roll = 0.0F;

            // A zoom recentres the doll and multiplies the base scale, so a zoom of 2 gives 0.9.
            Float previewZoom = CURRENT_GUI_PREVIEW_ZOOM.get();
            if (previewZoom != null) {
                x = 0.5D;
                y = 0.50D;
                scale = 0.45F * previewZoom;
            }
        }

        float scaleX = scale;
        float scaleY = scale;
        float scaleZ = scale;
        if ("GUI".equals(mode)) {
            Float previewZoom = CURRENT_GUI_PREVIEW_ZOOM.get();
            // With zoom, scaleY keeps the same ratio as the unzoomed 0.43 to 0.45 (0.9 gives
            // 0.86); without zoom it stays 0.43.
            scaleY = previewZoom != null ? scale * 0.9555556F : 0.43F;

            // Narrower doll in the anvil screen when no preview zoom is set.
            if (previewZoom == null && class_310.method_1551().field_1755 instanceof class_471) {
                scaleX *= ANVIL_GUI_WIDTH_MULTIPLIER;
                scaleZ *= ANVIL_GUI_WIDTH_MULTIPLIER;
            }
        }

        // Translate, then pitch, yaw and roll, then scale; the pose scale, width and flatten act
        // on top of the mode scale, with width on X and Z and flatten on Y as in the block path.
        matrices.method_22904(x, y, z);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
        float clampedWidthScale = class_3532.method_15363(widthScale, PlayerDollPose.MIN_WIDTH_SCALE, PlayerDollPose.MAX_WIDTH_SCALE);
        float clampedFlattenY = class_3532.method_15363(flattenY, PlayerDollPose.MIN_FLATTEN_Y, PlayerDollPose.MAX_FLATTEN_Y);
        matrices.method_22905(
            scaleX * modelScale * clampedWidthScale,
            scaleY * modelScale * clampedFlattenY,
            scaleZ * modelScale * clampedWidthScale
        );
    }
}
