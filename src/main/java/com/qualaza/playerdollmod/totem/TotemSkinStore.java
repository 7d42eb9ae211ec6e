/*
 * Keeps the totem skins the player can pick from: a vanilla entry, fixed presets, and user-added
 * skins that come from an image file or a player name. It also holds the selected id and a
 * GUI-only preview override, and saves user skins, the selection and the action speeds to a JSON
 * file in the config directory. Rendering asks renderTarget for a skin and then resolve for its
 * texture. Presets are read from resources once, normalized and registered under a derived id.
 * File and player skins first build a request on a background task, then go through
 * PlayerDollRenderer.resolveSkin, so resolve returns null until that data exists and callers must
 * keep asking. Mutating methods save at once, and load must run before stored skins appear.
 */
package com.qualaza.playerdollmod.totem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Single shared instance. The request and texture caches use concurrent collections because a
 * background task writes skinRequests and pendingSkinRequests, while userSkins, selectedId and
 * previewOverride are plain fields.
 */
public final class TotemSkinStore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final TotemSkinStore INSTANCE = new TotemSkinStore();
    private static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("playerdollmod-totem.json");

    /**
     * Several presets share one source file with different ids and action sets; each such preset
     * derives the same dynamic texture id in loadPresetTexture and registers under it.
     */
    private static final List<TotemSkin> PRESETS = List.of(
            TotemSkin.preset("playerdollmod:preset_steve_doll_1", "playerdollmod.totem.skin.steve_doll", modTexture("totem_preset_1.png"), false),
            TotemSkin.preset("playerdollmod:preset_alex_doll_1", "playerdollmod.totem.skin.alex_doll", modTexture("totem_preset_2.png"), true),
            TotemSkin.preset("playerdollmod:preset_alex_doll_2", "playerdollmod.totem.skin.alex_doll", modTexture("totem_preset_3.png"), false),
            TotemSkin.preset("playerdollmod:preset_steve_doll_2", "playerdollmod.totem.skin.steve_doll", modTexture("totem_preset_4.png"), false),
            TotemSkin.preset("playerdollmod:preset_alex_blink", "playerdollmod.totem.skin.alex_doll_blink", modTexture("totem_preset_3.png"), false, TotemSkin.Actions.BLINK_ONLY),
            TotemSkin.preset("playerdollmod:preset_alex_nod", "playerdollmod.totem.skin.alex_doll_nod", modTexture("totem_preset_3.png"), false, TotemSkin.Actions.only("head_shake")),
            TotemSkin.preset("playerdollmod:preset_alex_wave", "playerdollmod.totem.skin.alex_doll_wave", modTexture("totem_preset_3.png"), false, TotemSkin.Actions.only("arm_swing"))
    );

    /**
     * The texture to draw plus whether the slim model applies, as returned by resolve.
     */
    public record ResolvedTotemSkin(class_2960 texture, boolean slim) {
    }

    /**
     * Inputs handed to PlayerDollRenderer.resolveSkin; textureUrl is null for a player skin with
     * no custom URL.
     */
    private record SkinRequest(GameProfile profile, @Nullable String textureUrl, boolean slim) {
    }

    /**
     * Holds only user-added skins; vanilla and presets are never stored or saved here.
     */
    private final List<TotemSkin> userSkins = new ArrayList<>();
    /**
     * Built requests keyed by skin id; an entry appears only after its background task completes
     * with a non-null result.
     */
    private final Map<String, SkinRequest> skinRequests = new ConcurrentHashMap<>();
    /**
     * Ids whose request task is running, so repeated resolve calls start no second task for the
     * same skin.
     */
    private final Set<String> pendingSkinRequests = ConcurrentHashMap.newKeySet();
    /**
     * May name any entry of all(), not just a user skin; load and removeSkin reset it to vanilla
     * when it no longer matches.
     */
    private String selectedId = TotemSkin.vanilla().id();

    /**
     * Returned only for GUI previews by renderTarget; it is never saved.
     */
    @Nullable
    private TotemSkin previewOverride;

    private TotemSkinStore() {
    }

    public static TotemSkinStore getInstance() {
        return INSTANCE;
    }

    private static class_2960 modTexture(String relativePath) {
        return class_2960.method_60655("playerdollmod", "textures/entity/totem/" + relativePath);
    }

    /**
     * Twelve hex characters from a random UUID with its dashes removed, appended to a prefix to
     * form ids such as playerdollmod:custom_ followed by those characters.
     */
    private static String newSuffix() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Builds a new list on each call in the order vanilla, presets, user skins; selected and
     * containsId scan it linearly.
     */
    public List<TotemSkin> all() {
        List<TotemSkin> skins = new ArrayList<>(1 + PRESETS.size() + userSkins.size());
        skins.add(TotemSkin.vanilla());
        skins.addAll(PRESETS);
        skins.addAll(userSkins);
        return Collections.unmodifiableList(skins);
    }

    public List<TotemSkin> userSkins() {
        return Collections.unmodifiableList(userSkins);
    }

    /**
     * Falls back to vanilla when selectedId matches no current entry.
     */
    public TotemSkin selected() {
        for (TotemSkin skin : all()) {
            if (skin.id().equals(selectedId)) {
                return skin;
            }
        }
        return TotemSkin.vanilla();
    }

    public boolean isSelected(TotemSkin skin) {
        return skin != null && skin.id().equals(selectedId);
    }

    /**
     * Unknown or blank ids are ignored, and the file is rewritten only when the selection actually
     * changes.
     */
    public void select(String id) {
        if (id == null || id.isBlank() || !containsId(id)) {
            return;
        }
        if (!selectedId.equals(id)) {
            selectedId = id;
            save();
        }
    }

    public void pushPreview(@Nullable TotemSkin skin) {
        previewOverride = skin;
    }

    public void clearPreview() {
        previewOverride = null;
    }

    public TotemSkin renderTarget(boolean guiPreview) {
        if (guiPreview && previewOverride != null) {
            return previewOverride;
        }
        return selected();
    }

    /**
     * Validation runs first, so an unreadable or wrongly shaped file throws before any id is made.
     * The skin is returned but not stored; the caller must pass it to addSkin. It keeps the
     * absolute path and starts with slim false.
     */
    public TotemSkin createCustomSkin(Path skinFile, String displayName) throws IOException {
        validateSkinFile(skinFile);
        String suffix = newSuffix();
        String name = displayName == null || displayName.isBlank()
                ? defaultNameFromFile(skinFile)
                : displayName.trim();
        return TotemSkin.custom("playerdollmod:custom_" + suffix, name, false, skinFile.toAbsolutePath().toString());
    }

    /**
     * Strips the last extension: "steve.png" gives "steve" and "a.b.png" gives "a.b". ".png" keeps
     * its full name because the dot is at index 0, and a blank base such as " .png" becomes
     * "skin".
     */
    private static String defaultNameFromFile(Path skinFile) {
        String fileName = skinFile.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return base.isBlank() ? "skin" : base;
    }

    /**
     * A null id becomes an empty string and is not checked here; the display name defaults to the
     * trimmed id. Like createCustomSkin, the result is not stored.
     */
    public TotemSkin createPlayerSkin(String playerId, String displayName) {
        String trimmedId = playerId == null ? "" : playerId.trim();
        String suffix = newSuffix();
        String name = displayName == null || displayName.isBlank() ? trimmedId : displayName.trim();
        return TotemSkin.player("playerdollmod:player_" + suffix, name, false, trimmedId);
    }

    /**
     * Null skins and ids already present are dropped; otherwise the new skin becomes the selection
     * before saving.
     */
    public void addSkin(TotemSkin skin) {
        if (skin == null || containsId(skin.id())) {
            return;
        }
        userSkins.add(skin);
        selectedId = skin.id();
        save();
    }

    /**
     * Only user skins can be removed. The cached request is dropped, and the selection falls back
     * to vanilla if it pointed at the removed skin.
     */
    public boolean removeSkin(String id) {
        boolean removed = userSkins.removeIf(skin -> skin.id().equals(id));
        if (!removed) {
            return false;
        }
        skinRequests.remove(id);
        if (selectedId.equals(id)) {
            selectedId = TotemSkin.vanilla().id();
        }
        save();
        return true;
    }

    /**
     * A blank name rejects the whole update, so actions cannot be changed without a valid name.
     * Presets and vanilla are never matched because only userSkins is searched.
     */
    public boolean updateUserSkin(String id, String newName, TotemSkin.Actions actions) {
        if (newName == null || newName.isBlank()) {
            return false;
        }
        String trimmed = newName.trim();
        for (int i = 0; i < userSkins.size(); i++) {
            TotemSkin skin = userSkins.get(i);
            if (skin.id().equals(id)) {
                userSkins.set(i, skin.withName(trimmed).withActions(actions));
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as updateUserSkin but keeps the existing actions.
     */
    public boolean renameSkin(String id, String newName) {
        if (newName == null || newName.isBlank()) {
            return false;
        }
        String trimmed = newName.trim();
        for (int i = 0; i < userSkins.size(); i++) {
            TotemSkin skin = userSkins.get(i);
            if (skin.id().equals(id)) {
                userSkins.set(i, skin.withName(trimmed));
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts square or 2:1 images: 64x64 and 64x32 pass, 128x64 passes, 64x128 fails. A null from
     * ImageIO.read means no reader could decode the file.
     */
    public static void validateSkinFile(Path skinFile) throws IOException {
        if (skinFile == null || !Files.isRegularFile(skinFile)) {
            throw new IOException("文件不存在");
        }
        BufferedImage image = ImageIO.read(skinFile.toFile());
        if (image == null) {
            throw new IOException("无法解析图片");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        if (width != height && width != height * 2) {
            throw new IOException("皮肤必须是正方形或 2:1 的图片");
        }
    }

    @Nullable
    public ResolvedTotemSkin resolve(TotemSkin skin) {
        if (skin == null || skin.isVanilla()) {
            return null;
        }
        return switch (skin.kind()) {
            case PRESET -> resolvePreset(skin);
            case CUSTOM, PLAYER -> resolveThroughPipeline(skin);
            default -> null;
        };
    }

    /**
     * 预设皮肤的内置贴图从资源包读取，归一化后注册到纹理管理器。
     */
    private record PresetTexture(class_2960 texture, boolean slim) {
    }

    /**
     * Preset textures already registered, keyed by preset id.
     */
    private final Map<String, PresetTexture> presetTextures = new ConcurrentHashMap<>();
    /**
     * Preset ids whose load was attempted. An id stays here after a failed load until
     * onResourceReload, so a missing or bad resource is not retried every frame.
     */
    private final Set<String> pendingPresetTextures = ConcurrentHashMap.newKeySet();

    @Nullable
    private ResolvedTotemSkin resolvePreset(TotemSkin skin) {
        // The first call for a preset loads and caches it; later calls return the cached entry
        // without touching resources.
        PresetTexture preset = presetTextures.get(skin.id());
        if (preset == null) {
            preset = loadPresetTexture(skin);
            if (preset == null) {
                return null;
            }
            presetTextures.put(skin.id(), preset);
        }
        return new ResolvedTotemSkin(preset.texture(), preset.slim());
    }

    @Nullable
    private PresetTexture loadPresetTexture(TotemSkin skin) {
        class_2960 source = skin.texture();
        class_310 client = class_310.method_1551();
        // Returns before marking the id as pending, so a missing client or source lets a later
        // call try again.
        if (source == null || client == null) {
            return null;
        }
        // add returns false when a load for this id was already attempted, which blocks repeats
        // after a failure.
        if (!pendingPresetTextures.add(skin.id())) {
            return null;
        }
        Optional<class_3298> resource = client.method_1478().method_14486(source);
        if (resource.isEmpty()) {
            LOGGER.warn("找不到图腾内置贴图: {}", source);
            return null;
        }
        try (InputStream stream = resource.get().method_14482()) {
            // normalizeSkinImage returns null for sizes it cannot handle, and that case is logged
            // and left unretried.
            class_1011 normalized = PlayerDollRenderer.normalizeSkinImage(class_1011.method_4309(stream));
            if (normalized == null) {
                LOGGER.warn("图腾内置贴图尺寸无法识别: {}", source);
                return null;
            }
            // Flattens the source path into the id: textures/entity/totem/totem_preset_1.png
            // becomes totem_preset/textures_entity_totem_totem_preset_1.png under the
            // playerdollmod namespace.
            class_2960 dynamicId = class_2960.method_60655(
                    "playerdollmod",
                    "totem_preset/" + source.method_12832().replace('/', '_')
            );
            // Registers the normalized image with the client under dynamicId before returning, so
            // the id is drawable once resolvePreset caches it.
            client.method_1531().method_4616(dynamicId, new class_1043(normalized));
            return new PresetTexture(dynamicId, PlayerDollRenderer.isSlimSkin(normalized));
        } catch (IOException error) {
            LOGGER.warn("读取图腾内置贴图失败: {}", source, error);
            return null;
        }
    }

    @Nullable
    private ResolvedTotemSkin resolveThroughPipeline(TotemSkin skin) {
        // With no request yet, this starts at most one background build per id and returns null;
        // rendering keeps calling until the request lands in skinRequests.
        SkinRequest request = skinRequests.get(skin.id());
        if (request == null) {
            if (pendingSkinRequests.add(skin.id())) {
                String key = skin.id();
                CompletableFuture.supplyAsync(() -> buildSkinRequest(skin))
                        .thenAccept(built -> {
                            // The pending mark is cleared before storing. A null result stores
                            // nothing, so the next resolve call starts a fresh build.
                            pendingSkinRequests.remove(key);
                            if (built != null) {
                                skinRequests.put(key, built);
                            }
                        })
                        .exceptionally(error -> {
                            // Clearing the mark on failure lets a later resolve call retry instead
                            // of waiting forever.
                            pendingSkinRequests.remove(key);
                            LOGGER.warn("解析图腾皮肤资料失败: {}", key, error);
                            return null;
                        });
            }
            return null;
        }
        // The cached request goes through PlayerDollRenderer.resolveSkin on every call; a null
        // texture there also reads as not ready.
        PlayerDollRenderer.ResolvedSkin resolved = PlayerDollRenderer.resolveSkin(
                request.profile(), request.textureUrl(), request.slim()
        );
        class_2960 texture = resolved.texture();
        if (texture == null) {
            return null;
        }
        return new ResolvedTotemSkin(texture, resolved.slimModel());
    }

    @Nullable
    private SkinRequest buildSkinRequest(TotemSkin skin) {
        // File skins need no lookup: the request is built only from the stored path and name.
        if (skin.kind() == TotemSkin.Kind.CUSTOM) {
            String sourcePath = skin.sourcePath();
            if (sourcePath == null || sourcePath.isBlank()) {
                return null;
            }
            // 自定义皮肤以本地文件的 file URI 作为贴图地址，UUID 由该地址派生。
            String url = Path.of(sourcePath).toUri().toString();
            // The UUID is a name-based hash of the prefixed URL, so the same file path always
            // gives the same UUID.
            UUID uuid = UUID.nameUUIDFromBytes(("TotemSkinFile:" + url).getBytes(StandardCharsets.UTF_8));
            return new SkinRequest(new GameProfile(uuid, skin.name()), url, skin.slim());
        }
        String playerName = skin.playerName();
        // A player skin with no name yields null, which leaves it unresolved and retried on the
        // next resolve call.
        if (playerName == null || playerName.isBlank()) {
            return null;
        }
        PlayerDollBlockEntity.PreviewProfileData data = PlayerDollBlockEntity.resolvePreviewProfileData(playerName);
        GameProfile profile = new GameProfile(data.uuid(), playerName);
        // The textures property is added only when a value was found, with the signature passed as
        // returned.
        if (data.skinValue() != null && !data.skinValue().isBlank()) {
            profile.getProperties().put("textures", new Property("textures", data.skinValue(), data.skinSignature()));
        }
        // Slim only when the model string equals "slim" ignoring case; a null model gives false.
        boolean slim = "slim".equalsIgnoreCase(data.customSkinModel());
        return new SkinRequest(profile, data.customSkinUrl(), slim);
    }

    /**
     * Also true while no request is cached, so a skin whose build returned null keeps reading as
     * resolving.
     */
    public boolean isResolving(TotemSkin skin) {
        if (skin == null || skin.isVanilla() || skin.kind() == TotemSkin.Kind.PRESET) {
            return false;
        }
        return pendingSkinRequests.contains(skin.id()) || !skinRequests.containsKey(skin.id());
    }

    /**
     * Drops cached requests and preset textures so they rebuild. pendingSkinRequests is kept, so
     * running tasks still finish and store their results.
     */
    public void onResourceReload() {
        skinRequests.clear();
        presetTextures.clear();
        pendingPresetTextures.clear();
    }

    /**
     * State is reset before reading, so a missing file leaves only vanilla selected. Speeds are
     * read before the skins.
     */
    public void load() {
        userSkins.clear();
        selectedId = TotemSkin.vanilla().id();
        if (!Files.isRegularFile(CONFIG_FILE)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (!rootElement.isJsonObject()) {
                return;
            }
            JsonObject root = rootElement.getAsJsonObject();
            TotemActionPlayer.readSpeeds(root);
            if (root.has("selected") && root.get("selected").isJsonPrimitive()) {
                selectedId = root.get("selected").getAsString();
            }
            if (root.has("custom") && root.get("custom").isJsonArray()) {
                for (JsonElement element : root.getAsJsonArray("custom")) {
                    TotemSkin skin = readUserSkin(element);
                    if (skin != null) {
                        userSkins.add(skin);
                    }
                }
            }
        } catch (Exception error) {
            LOGGER.warn("读取图腾外观配置失败，使用默认值", error);
        }
        // 选中的皮肤已不存在时回落到原版。
        if (!containsId(selectedId)) {
            selectedId = TotemSkin.vanilla().id();
        }
    }

    /**
     * A non-blank player field takes precedence over file, and an entry with neither is dropped. A
     * field that is not a primitive makes getAsString throw, which ends reading the remaining
     * entries in load.
     */
    @Nullable
    private static TotemSkin readUserSkin(JsonElement element) {
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        if (!object.has("id")) {
            return null;
        }
        String id = object.get("id").getAsString();
        String name = object.has("name") ? object.get("name").getAsString() : id;
        boolean slim = object.has("slim") && object.get("slim").getAsBoolean();
        String playerName = object.has("player") ? object.get("player").getAsString() : "";
        if (!playerName.isBlank()) {
            return TotemSkin.player(id, name, slim, playerName, readActions(object));
        }
        String file = object.has("file") ? object.get("file").getAsString() : "";
        if (!file.isBlank()) {
            return TotemSkin.custom(id, name, slim, file, readActions(object));
        }
        return null;
    }

    /**
     * Non-primitive action entries are skipped, and a missing blink field reads as false.
     */
    private static TotemSkin.Actions readActions(JsonObject object) {
        java.util.List<String> enabled = new java.util.ArrayList<>();
        if (object.has("actions") && object.get("actions").isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray("actions")) {
                if (element.isJsonPrimitive()) {
                    enabled.add(element.getAsString());
                }
            }
        }
        boolean blink = object.has("blink") && object.get("blink").getAsBoolean();
        return new TotemSkin.Actions(java.util.List.copyOf(enabled), blink);
    }

    private boolean containsId(String id) {
        for (TotemSkin skin : all()) {
            if (skin.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets callers write the file after changing state that save includes, such as the speeds read
     * through TotemActionPlayer.writeSpeeds.
     */
    public void persist() {
        save();
    }

    /**
     * Rewrites the whole file on every change. On an IOException the failure is only logged, and
     * the in-memory state stays as it is.
     */
    private void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("selected", selectedId);
            TotemActionPlayer.writeSpeeds(root);
            JsonArray array = new JsonArray();
            for (TotemSkin skin : userSkins) {
                JsonObject object = new JsonObject();
                object.addProperty("id", skin.id());
                object.addProperty("name", skin.name());
                object.addProperty("slim", skin.slim());
                // player and file are written only when non-blank, matching what readUserSkin
                // needs to rebuild the skin.
                if (skin.playerName() != null && !skin.playerName().isBlank()) {
                    object.addProperty("player", skin.playerName());
                }
                if (skin.sourcePath() != null && !skin.sourcePath().isBlank()) {
                    object.addProperty("file", skin.sourcePath());
                }
                object.addProperty("blink", skin.actions().blink());
                com.google.gson.JsonArray actions = new com.google.gson.JsonArray();
                if (skin.actions().enabled() != null) {
                    for (String actionId : skin.actions().enabled()) {
                        actions.add(actionId);
                    }
                }
                object.add("actions", actions);
                array.add(object);
            }
            root.add("custom", array);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                gson.toJson(root, writer);
            }
        } catch (IOException error) {
            LOGGER.warn("保存图腾外观配置失败", error);
        }
    }
}
