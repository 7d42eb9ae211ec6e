/*
 * Stores the state of a player doll block (player name or skin reference, UUID, packed or URL
 * skin, embedded PNG, name tag, pose and glow/cape flags) and turns typed input into skin data. On
 * a server world, setPlayerName parses the input into a lookup target (LittleSkin texture id,
 * Mojang name, NameMC hash or direct PNG URL), fetches it off-thread through a two-minute shared
 * cache, and applies the result back on the server thread. serverTick keeps the LIT block property
 * and the hitbox blocks in step with this state, and starts at most one automatic skin lookup per
 * instance. The NBT write and read mirror each other; the read goes through applyStoredData, which
 * also rebuilds the cached GameProfile.
 */
package com.qualaza.playerdollmod.block.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.PlayerDollBlock;
import com.qualaza.playerdollmod.util.PlayerDollConfig;
import com.qualaza.playerdollmod.util.PlayerDollItemData;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.qualaza.playerdollmod.util.RemoteSkinFetchUtil;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public class PlayerDollBlockEntity extends class_2586 {
    /**
     * Limit counted in UTF-16 chars, not code points, by sanitizeNameTag. A character outside the
     * BMP uses two of the 64.
     */
    public static final int MAX_NAME_TAG_LENGTH = 64;

    /**
     * Used for blank or null names. It is also the one name that shouldAutoLookupSkin refuses to
     * look up, compared case-insensitively.
     */
    private static final String DEFAULT_PLAYER_NAME = "T_alex";
    private static final String LITTLE_SKIN_BASE_URL = "https://littleskin.cn";
    private static final String LITTLE_SKIN_TEXTURE_URL_PREFIX = "https://littleskin.cn/textures/";
    private static final String NAME_MC_TEXTURE_URL_PREFIX = "https://s.namemc.com/i/";
    private static final String LITTLE_SKIN_PREFIX = "ls:";
    private static final String LITTLE_SKIN_TID_PREFIX = "tid:";
    private static final String LITTLE_SKIN_LONG_PREFIX = "littleskin:";
    private static final String NAME_MC_PREFIX = "nm:";
    private static final String NAME_MC_LONG_PREFIX = "namemc:";
    private static final String PLAYER_NAME_NBT_KEY = "PlayerName";
    private static final String PLAYER_UUID_NBT_KEY = "PlayerUUID";
    private static final String SKIN_VALUE_NBT_KEY = "SkinValue";
    private static final String SKIN_SIGNATURE_NBT_KEY = "SkinSignature";
    private static final String CUSTOM_SKIN_URL_NBT_KEY = "CustomSkinUrl";
    private static final String CUSTOM_SKIN_MODEL_NBT_KEY = "CustomSkinModel";
    private static final String CUSTOM_SKIN_DATA_NBT_KEY = "CustomSkinData";
    private static final String NAME_TAG_NBT_KEY = "NameTag";
    private static final String POSE_DATA_NBT_KEY = "PoseData";
    private static final String GLOWING_NBT_KEY = "Glowing";
    private static final String CAPE_VISIBLE_NBT_KEY = "CapeVisible";
    private static final String OVERRIDE_VISIBLE_NBT_KEY = "OverrideVisible";
    /**
     * 120,000 ms is two minutes. Both successful lookups and the pruning in fetchProfileData and
     * cacheProfileData use this lifetime.
     */
    private static final long PROFILE_CACHE_TTL_MS = 120_000L;
    /**
     * With the post-decrement check in serverTick, the counter is tested at 20, 19 … 0, so a
     * resync runs on every 21st tick after the first one.
     */
    private static final int HITBOX_RESYNC_INTERVAL_TICKS = 20;
    /**
     * Static and shared by every doll and by the async lookup threads, hence the concurrent map.
     * Keys come from buildLookupCacheKey.
     */
    private static final Map<String, CachedProfileData> PROFILE_LOOKUP_CACHE = new ConcurrentHashMap<>();

    private String playerName = DEFAULT_PLAYER_NAME;
    /**
     * Starts as the offline-style UUID of the default name, so a fresh doll has a stable identity
     * before any NBT or lookup.
     */
    private UUID uuid = offlineUuid(DEFAULT_PLAYER_NAME);
    private String skinValue = "";
    private String skinSignature = "";
    private String customSkinUrl = "";
    private String customSkinModel = "";   // "default" or "slim"
    /**
     * An empty array, not null, means no embedded PNG. hasCustomSkinData and the NBT writer test
     * the length.
     */
    private byte[] customSkinData = new byte[0];
    private String nameTag = "";
    /**
     * Rebuilt whenever name, UUID or packed skin change. getProfile builds it lazily if it is
     * still null.
     */
    private GameProfile cachedProfile;
    private PlayerDollPose pose = createDefaultPose();
    private boolean glowing = true;
    private boolean capeVisible = true;
    private boolean overrideVisible = false;
    /**
     * Not saved to NBT, so each newly created or loaded instance gets one chance at the automatic
     * lookup in serverTick.
     */
    private boolean triedAutoSkinLookup;
    /**
     * Also unsaved, so the first server tick after load always syncs the hitbox blocks, whatever
     * hitboxResyncTicks holds.
     */
    private boolean initialServerSyncDone;
    private int hitboxResyncTicks;
    private int playerNameRequests; // counts setPlayerName calls: only the latest lookup's result is applied

    public PlayerDollBlockEntity(class_2338 pos, class_2680 state) {
        super(PlayerDollMod.DOLL_ENTITY_TYPE, pos, state);
    }

    protected PlayerDollBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    protected PlayerDollPose createDefaultPose() {
        return new PlayerDollPose();
    }

    /**
     * Immutable lookup result handed to callers outside this class. It leaves out the name, which
     * the caller already has.
     */
    public record PreviewProfileData(
            UUID uuid,
            String skinValue,
            String skinSignature,
            String customSkinUrl,
            String customSkinModel
    ) {
    }

    /**
     * Parsed form of one input. rawInput is always set. The other three say which services
     * fetchProfileData may try; null means skip that service.
     */
    private record ProfileLookupTarget(
            String rawInput,
            String mojangName,
            String littleSkinTid,
            String customSkinUrl
    ) {
    }

    /**
     * Runs the whole network lookup synchronously on the caller's thread. With several services
     * tried, each with 5 s connect and read timeouts, a miss can block for many seconds.
     */
    public static PreviewProfileData resolvePreviewProfileData(String name) {
        String targetName = sanitizeName(name);
        ProfileData data = fetchProfileData(targetName);
        return new PreviewProfileData(data.uuid, data.skinValue, data.skinSignature, data.customSkinUrl, data.customSkinModel);
    }

    /**
     * Same UUID setPlayerName gives when there is no server world, so previews and offline dolls
     * agree.
     */
    public static UUID resolvePreviewOfflineUuid(String name) {
        return offlineUuid(sanitizeName(name));
    }

    /**
     * Gives the same key fetchProfileData uses internally. For example, " Steve " and "steve" both
     * map to "player:steve", and "ls:42" maps to "littleskin:42".
     */
    public static String normalizeLookupCacheKey(String rawInput) {
        return buildLookupCacheKey(parseLookupTarget(sanitizeName(rawInput)));
    }

    /**
     * On a server world the fields keep their old values until the async lookup finishes.
     * Elsewhere they switch at once to the offline identity with no skin.
     */
    public void setPlayerName(String name) {
        String targetName = sanitizeName(name);
        // Each call takes a new number, so when lookups for "A" then "B" finish out of order, the
        // callback for "A" sees a stale number and returns without writing.
        int request = ++this.playerNameRequests;
        if (this.field_11863 instanceof class_3218 serverWorld) {
            MinecraftServer server = serverWorld.method_8503();
            class_2338 bePos = this.field_11867;
            // The network lookup runs on the common fork-join pool. Only the field writes go back
            // to the server thread through server.execute.
            CompletableFuture.supplyAsync(() -> fetchProfileData(targetName))
                    .thenAccept(data -> server.execute(() -> {
                        // The world may have been cleared or changed, or a newer setPlayerName may
                        // have run, while the lookup was in flight.
                        if (this.field_11863 == null || this.field_11863.field_9236 || request != this.playerNameRequests) {
                            return;
                        }
                        this.playerName = data.name;
                        this.uuid = data.uuid;
                        this.skinValue = data.skinValue;
                        this.skinSignature = data.skinSignature;
                        this.customSkinUrl = data.customSkinUrl;
                        this.customSkinModel = data.customSkinModel;
                        // A resolved name replaces any embedded PNG, so the looked-up skin is not
                        // hidden by older image data.
                        this.customSkinData = new byte[0];

                        // After rebuilding the profile, the change is recorded and the position is
                        // passed to the chunk source so the new data reaches clients.
                        this.cachedProfile = buildProfile(this.uuid, this.playerName, this.skinValue, this.skinSignature);
                        this.method_5431();
                        if (this.field_11863 instanceof class_3218 sw) {
                            sw.method_14178().method_14128(bePos);
                        }
                    }));
            return;
        }

        // No server world, so there is no network call: an offline UUID and empty skin fields,
        // applied synchronously.
        this.playerName = targetName;
        this.uuid = offlineUuid(targetName);
        this.skinValue = "";
        this.skinSignature = "";
        this.customSkinUrl = "";
        this.customSkinModel = "";
        this.customSkinData = new byte[0];
        this.cachedProfile = buildProfile(this.uuid, this.playerName, this.skinValue, this.skinSignature);
    }

    /**
     * Lazily fills the cache when something cleared it. Every setter that changes identity or skin
     * rebuilds it eagerly.
     */
    public GameProfile getProfile() {
        if (this.cachedProfile == null) {
            this.cachedProfile = buildProfile(this.uuid, this.playerName, this.skinValue, this.skinSignature);
        }
        return this.cachedProfile;
    }

    public String getNameTag() {
        return this.nameTag;
    }

    public void setNameTag(String nameTag) {
        // Sanitizing before the equality test means inputs that sanitize to the current tag, such
        // as the same text with trailing spaces, cause no save or client update.
        String sanitized = sanitizeNameTag(nameTag);
        if (this.nameTag.equals(sanitized)) {
            return;
        }

        this.nameTag = sanitized;
        this.method_5431();
        if (this.field_11863 instanceof class_3218 serverWorld) {
            serverWorld.method_14178().method_14128(this.field_11867);
        }
    }

    public boolean hasCustomSkin() {
        // Only the URL counts here. An embedded PNG alone makes this false; hasCustomSkinData
        // reports that case.
        return this.customSkinUrl != null && !this.customSkinUrl.isBlank();
    }

    public String getCustomSkinUrl() {
        return this.customSkinUrl == null ? "" : this.customSkinUrl;
    }

    /** @return true if the stored skin uses the slim (Alex) arm model (3-pixel arms) */
    public boolean isCustomSkinSlim() {
        // Accepts both "slim" and "alex", ignoring case. LittleSkin lookups and setEmbeddedSkin
        // store "slim", but NBT may hold either.
        return "slim".equalsIgnoreCase(this.customSkinModel) || "alex".equalsIgnoreCase(this.customSkinModel);
    }

    /** @return true if embedded PNG data is present for this doll */
    public boolean hasCustomSkinData() {
        // Null is tolerated because applyStoredData stores whatever array the NBT read returns.
        return this.customSkinData != null && this.customSkinData.length > 0;
    }

    /** @return the embedded PNG bytes (live array reference; caller should clone if needed) */
    public byte[] getCustomSkinData() {
        return this.customSkinData == null ? new byte[0] : this.customSkinData;
    }

    /**
     * Embed raw PNG data directly in the doll, replacing any URL or packed skin.
     */
    public void setEmbeddedSkin(byte[] data, boolean slim) {
        // Null or empty input is ignored and keeps the current skin, so this cannot be used to
        // clear a skin. The array is cloned so later changes by the caller do not reach the doll.
        if (data == null || data.length == 0) return;
        this.customSkinData = data.clone();
        this.customSkinUrl = "";
        this.customSkinModel = slim ? "slim" : "default";
        this.skinValue = "";
        this.skinSignature = "";
        // Name and UUID are kept, and only the packed texture property is dropped from the rebuilt
        // profile.
        this.cachedProfile = buildProfile(this.uuid, this.playerName, this.skinValue, this.skinSignature);
        this.method_5431();
        if (this.field_11863 instanceof class_3218 serverWorld) {
            serverWorld.method_14178().method_14128(this.field_11867);
        }
    }

    public PlayerDollPose getPose() {
        return this.pose;
    }

    public PlayerDollConfig.DollType getDollType() {
        // The doll kind comes from which registered block entity type built this instance. Any
        // type other than the chibi and display ones counts as PLAYER.
        if (this.method_11017() == PlayerDollMod.CHIBI_DOLL_ENTITY_TYPE) return PlayerDollConfig.DollType.CHIBI;
        if (this.method_11017() == PlayerDollMod.DISPLAY_DOLL_ENTITY_TYPE) return PlayerDollConfig.DollType.DISPLAY;
        return PlayerDollConfig.DollType.PLAYER;
    }

    /** @return true if this doll explicitly overrides global glowing/cape defaults */
    public boolean hasVisibleOverride() {
        return this.overrideVisible;
    }

    /** Returns the effective glowing state — per-doll override falls back to config default. */
    public boolean isGlowing() {
        // When the override is off, the stored glowing value is ignored and the per-type config
        // decides.
        return this.overrideVisible ? this.glowing : PlayerDollConfig.isGlowing(this.getDollType());
    }

    /** Returns the effective cape state — per-doll override falls back to config default. */
    public boolean isCapeVisible() {
        return this.overrideVisible ? this.capeVisible : PlayerDollConfig.isCapeEnabled(this.getDollType());
    }

    /** Raw stored glowing value — may be stale when override is off. Use {@link #isGlowing()} for effective state. */
    public boolean isGlowingOwnValue() {
        return this.glowing;
    }

    /** Raw stored cape value — may be stale when override is off. Use {@link #isCapeVisible()} for effective state. */
    public boolean isCapeVisibleOwnValue() {
        return this.capeVisible;
    }

    public void setGlowing(boolean glowing) {
        // No-op for an unchanged value, so nothing is saved, re-sent or re-lit.
        if (this.glowing == glowing) {
            return;
        }

        this.glowing = glowing;
        this.method_5431();
        if (this.field_11863 instanceof class_3218 serverWorld) {
            // LIT is set from the raw value passed in, not from isGlowing(). When the override is
            // off, serverTick puts LIT back to the effective value on the next tick.
            class_2680 state = serverWorld.method_8320(this.field_11867);
            if (state.method_26204() instanceof PlayerDollBlock) {
                serverWorld.method_8501(this.field_11867, state.method_11657(PlayerDollBlock.LIT, glowing));
            }
            serverWorld.method_14178().method_14128(this.field_11867);
        }
    }

    /** 仅修改发光状态，不更新方块状态 */
    public void setGlowingQuiet(boolean glowing) {
        // Leaves the block state alone. Any LIT mismatch that results is fixed by the next
        // serverTick from isGlowing().
        if (this.glowing == glowing) return;
        this.glowing = glowing;
        this.method_5431();
        if (this.field_11863 instanceof class_3218 sw) {
            sw.method_14178().method_14128(this.field_11867);
        }
    }

    /** 仅修改披风状态 */
    public void setCapeVisibleQuiet(boolean capeVisible) {
        // The cape has no block state, so only the save and the client update are needed.
        if (this.capeVisible == capeVisible) return;
        this.capeVisible = capeVisible;
        this.method_5431();
        if (this.field_11863 instanceof class_3218 sw) {
            sw.method_14178().method_14128(this.field_11867);
        }
    }

    /**
     * 同时更新 overrideVisible、glowing、capeVisible 并做 BlockState 同步。
     */
    public void applyVisibleOverride(boolean overrideVisible, boolean glowing, boolean capeVisible) {
        // Values are written before the override flag, and isGlowing() is read after both, so LIT
        // follows the new effective state. For example, override false gives the config default
        // and ignores the glowing argument.
        this.glowing = glowing;
        this.capeVisible = capeVisible;
        this.overrideVisible = overrideVisible;
        this.method_5431();
        if (this.field_11863 instanceof class_3218 serverWorld) {
            class_2680 state = serverWorld.method_8320(this.field_11867);
            if (state.method_26204() instanceof PlayerDollBlock) {
                boolean effectiveLit = this.isGlowing();
                // The block state is written only when LIT actually differs, which avoids needless
                // block updates.
                if (state.method_11654(PlayerDollBlock.LIT) != effectiveLit) {
                    serverWorld.method_8501(this.field_11867, state.method_11657(PlayerDollBlock.LIT, effectiveLit));
                }
            }
            serverWorld.method_14178().method_14128(this.field_11867);
        }
    }

    public void setPose(PlayerDollPose newPose) {
        // Clamps the caller's object in place and keeps that same instance as the live pose, so
        // later changes made by the caller through it would reach this doll.
        newPose.clampPose();
        this.pose = newPose;
        this.method_5431();
        if (this.field_11863 instanceof class_3218 serverWorld) {
            // Hitbox blocks are resynced right away because a new pose can change the doll's
            // extent; otherwise they would lag until the periodic resync.
            PlayerDollBlock.syncHitboxBlocks(serverWorld, this.field_11867, serverWorld.method_8320(this.field_11867));
            serverWorld.method_14178().method_14128(this.field_11867);
        }
    }

    public static void serverTick(class_1937 world, class_2338 pos, class_2680 state, PlayerDollBlockEntity blockEntity) {
        // Nothing runs when the world's field_9236 flag is set. All the work below is server-side.
        if (world.field_9236) {
            return;
        }

        if (state.method_26204() instanceof PlayerDollBlock) {
            boolean lit = blockEntity.isGlowing();
            // Reconciles LIT with the effective glow every tick. This covers config changes and
            // the raw writes made by setGlowing and setGlowingQuiet.
            if (state.method_11654(PlayerDollBlock.LIT) != lit) {
                world.method_8501(pos, state.method_11657(PlayerDollBlock.LIT, lit));
            }
            // First tick: initialServerSyncDone is false, so the sync runs and the counter is set
            // to 20. The post-decrement then lets 20 ticks pass before the counter reads 0 and the
            // sync fires again.
            if (!blockEntity.initialServerSyncDone || blockEntity.hitboxResyncTicks-- <= 0) {
                blockEntity.initialServerSyncDone = true;
                blockEntity.hitboxResyncTicks = HITBOX_RESYNC_INTERVAL_TICKS;
                PlayerDollBlock.syncHitboxBlocks(world, pos, state);
            }
        }

        // The flag is set before the call, so even if the lookup fails, no further attempt is made
        // by this instance.
        if (!blockEntity.triedAutoSkinLookup && blockEntity.shouldAutoLookupSkin()) {
            blockEntity.triedAutoSkinLookup = true;
            // Re-submitting the current name sends it through the async server path of
            // setPlayerName, since this code only runs on a server world.
            blockEntity.setPlayerName(blockEntity.playerName);
        }
    }

    public void loadFromItemNbt(class_2487 nbt) {
        // Same decode as the block entity load, but without the superclass read, so only the
        // doll's own keys are applied.
        applyStoredData(nbt);
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registryLookup) {
        super.method_11007(nbt, registryLookup);
        // Strings that are empty are left out, and applyStoredData reads a missing key back as "".
        // Pose and the three flags are always written.
        nbt.method_10582(PLAYER_NAME_NBT_KEY, this.playerName);
        nbt.method_25927(PLAYER_UUID_NBT_KEY, this.uuid);
        if (!this.skinValue.isEmpty()) {
            nbt.method_10582(SKIN_VALUE_NBT_KEY, this.skinValue);
        }
        if (!this.skinSignature.isEmpty()) {
            nbt.method_10582(SKIN_SIGNATURE_NBT_KEY, this.skinSignature);
        }
        if (!this.customSkinUrl.isEmpty()) {
            nbt.method_10582(CUSTOM_SKIN_URL_NBT_KEY, this.customSkinUrl);
        }
        if (!this.customSkinModel.isEmpty()) {
            nbt.method_10582(CUSTOM_SKIN_MODEL_NBT_KEY, this.customSkinModel);
        }
        if (this.customSkinData != null && this.customSkinData.length > 0) {
            nbt.method_10570(CUSTOM_SKIN_DATA_NBT_KEY, this.customSkinData);
        }
        if (!this.nameTag.isEmpty()) {
            nbt.method_10582(NAME_TAG_NBT_KEY, this.nameTag);
        }
        // The pose goes under its own compound, so PlayerDollPose owns its key names.
        class_2487 pNbt = new class_2487();
        this.pose.writeNbt(pNbt);
        nbt.method_10566(POSE_DATA_NBT_KEY, pNbt);
        nbt.method_10556(GLOWING_NBT_KEY, this.glowing);
        nbt.method_10556(CAPE_VISIBLE_NBT_KEY, this.capeVisible);
        nbt.method_10556(OVERRIDE_VISIBLE_NBT_KEY, this.overrideVisible);
    }

    @Override
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registryLookup) {
        super.method_11014(nbt, registryLookup);
        // The superclass data is read first, then all doll fields through the same path item NBT
        // uses.
        this.applyStoredData(nbt);
    }

    public class_2596<class_2602> method_38235() {
        // Builds the client update packet from this entity. The chunk source calls made by the
        // setters lead to this packet being sent.
        return class_2622.method_38585(this);
    }

    public class_2487 method_16887(class_7225.class_7874 registryLookup) {
        // Returns the compound produced by method_38244 for the given registry lookup.
        return this.method_38244(registryLookup);
    }

    private void applyStoredData(class_2487 nbt) {
        // The name is sanitized on read, so a stored blank name becomes the default.
        this.playerName = nbt.method_10545(PLAYER_NAME_NBT_KEY)
                ? sanitizeName(nbt.method_10558(PLAYER_NAME_NBT_KEY))
                : DEFAULT_PLAYER_NAME;
        // Without a stored UUID, one is derived from the name just read, which is why the name
        // must be read first.
        this.uuid = nbt.method_10545(PLAYER_UUID_NBT_KEY)
                ? nbt.method_25926(PLAYER_UUID_NBT_KEY)
                : offlineUuid(this.playerName);
        this.skinValue = nbt.method_10545(SKIN_VALUE_NBT_KEY) ? nbt.method_10558(SKIN_VALUE_NBT_KEY) : "";
        this.skinSignature = nbt.method_10545(SKIN_SIGNATURE_NBT_KEY) ? nbt.method_10558(SKIN_SIGNATURE_NBT_KEY) : "";
        this.customSkinUrl = nbt.method_10545(CUSTOM_SKIN_URL_NBT_KEY) ? nbt.method_10558(CUSTOM_SKIN_URL_NBT_KEY) : "";
        this.customSkinModel = nbt.method_10545(CUSTOM_SKIN_MODEL_NBT_KEY) ? nbt.method_10558(CUSTOM_SKIN_MODEL_NBT_KEY) : "";
        // The byte array is stored as returned by the NBT read, without a clone.
        this.customSkinData = nbt.method_10545(CUSTOM_SKIN_DATA_NBT_KEY) ? nbt.method_10547(CUSTOM_SKIN_DATA_NBT_KEY) : new byte[0];
        this.nameTag = nbt.method_10545(NAME_TAG_NBT_KEY) ? sanitizeNameTag(nbt.method_10558(NAME_TAG_NBT_KEY)) : "";
        // A fresh default pose is used before reading, so keys absent from PoseData keep defaults
        // instead of values from a previous load. Clamping then keeps stored values in range.
        this.pose = createDefaultPose();
        if (nbt.method_10545(POSE_DATA_NBT_KEY)) {
            this.pose.readNbt(nbt.method_10562(POSE_DATA_NBT_KEY));
        }
        this.pose.clampPose();
        // Each flag is true only when its key is present and true. A compound without these keys
        // yields false for all three.
        this.glowing = nbt.method_10545(GLOWING_NBT_KEY) && nbt.method_10577(GLOWING_NBT_KEY);
        this.capeVisible = nbt.method_10545(CAPE_VISIBLE_NBT_KEY) && nbt.method_10577(CAPE_VISIBLE_NBT_KEY);
        this.overrideVisible = nbt.method_10545(OVERRIDE_VISIBLE_NBT_KEY) && nbt.method_10577(OVERRIDE_VISIBLE_NBT_KEY);

        // Sync block state LIT using the effective (override-aware) glowing value
        if (this.field_11863 != null) {
            class_2680 state = this.field_11863.method_8320(this.field_11867);
            if (state.method_26204() instanceof PlayerDollBlock) {
                boolean effectiveLit = this.isGlowing();
                if (state.method_11654(PlayerDollBlock.LIT) != effectiveLit) {
                    this.field_11863.method_8501(this.field_11867, state.method_11657(PlayerDollBlock.LIT, effectiveLit));
                }
            }
        }

        // The profile is rebuilt last, after name, UUID and skin fields are all final.
        this.cachedProfile = buildProfile(this.uuid, this.playerName, this.skinValue, this.skinSignature);
    }

    private static String sanitizeName(String name) {
        // Null, empty and whitespace-only input all become the default name. Other input is only
        // trimmed, and case is kept.
        String trimmed = name == null ? "" : name.trim();
        return trimmed.isEmpty() ? DEFAULT_PLAYER_NAME : trimmed;
    }

    /**
     * Package-private so other doll classes can apply the same rules. Blank input returns ""
     * before any work.
     */
    static String sanitizeNameTag(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        StringBuilder sanitized = new StringBuilder();
        int offset = 0;
        // Walks by code point, so a surrogate pair is never split when the length limit is
        // reached.
        while (offset < value.length()) {
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            // Control characters such as newlines and tabs are dropped and do not count toward the
            // limit.
            if (Character.isISOControl(codePoint)) {
                continue;
            }

            int charCount = Character.charCount(codePoint);
            // Stops at the first code point that would pass 64 chars. For example, 70 letters
            // become the first 64, and a pair arriving at length 63 is dropped entirely.
            if (sanitized.length() + charCount > MAX_NAME_TAG_LENGTH) {
                break;
            }

            sanitized.appendCodePoint(codePoint);
        }

        // Stripping after truncation can make the result shorter than 64. For example, "   abc   "
        // gives "abc".
        return sanitized.toString().strip();
    }

    /**
     * True only for a non-default name with no packed skin, no custom URL and no embedded PNG,
     * which is a doll that has never been resolved.
     */
    private boolean shouldAutoLookupSkin() {
        if (this.playerName == null || this.playerName.isBlank()) {
            return false;
        }

        if (DEFAULT_PLAYER_NAME.equalsIgnoreCase(this.playerName)) {
            return false;
        }

        boolean noPackedSkin = this.skinValue == null || this.skinValue.isEmpty();
        boolean noCustomSkin = this.customSkinUrl == null || this.customSkinUrl.isEmpty();

        // if pixel image is cached, skip the lookup
        boolean noCachedData = !this.hasCustomSkinData();

        return noPackedSkin && noCustomSkin && noCachedData;
    }

    /**
     * A type-3 name-based UUID of "OfflinePlayer:" plus the name, the same name gives the same
     * UUID on every run. Case matters, so "Steve" and "steve" differ.
     */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Internal lookup result. It carries the name that fetchProfileData attaches to the result,
     * which setPlayerName stores as playerName.
     */
    private static class ProfileData {
        final String name;
        final UUID uuid;
        final String skinValue;
        final String skinSignature;
        final String customSkinUrl;
        final String customSkinModel;

        ProfileData(String name, UUID uuid, String skinValue, String skinSignature, String customSkinUrl, String customSkinModel) {
            this.name = name;
            this.uuid = uuid;
            this.skinValue = skinValue;
            this.skinSignature = skinSignature;
            this.customSkinUrl = customSkinUrl;
            this.customSkinModel = customSkinModel;
        }
    }

    /**
     * Cache entry with an absolute expiry time in epoch milliseconds.
     */
    private static class CachedProfileData {
        final ProfileData data;
        final long expiresAtMs;

        CachedProfileData(ProfileData data, long expiresAtMs) {
            this.data = data;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Tries services in a fixed order: LittleSkin texture id, then Mojang name, then direct URL,
     * then the offline fallback. A digit-only input such as "42" has both a tid and a name, so
     * LittleSkin is tried first.
     */
    private static ProfileData fetchProfileData(String name) {
        ProfileLookupTarget target = parseLookupTarget(name);
        String cacheKey = buildLookupCacheKey(target);
        // The entry is read before pruning, so an expired entry seen here is still handled by the
        // explicit check below.
        CachedProfileData cachedEntry = PROFILE_LOOKUP_CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        pruneExpiredProfileCache(now);
        if (cachedEntry != null) {
            if (cachedEntry.expiresAtMs > now) {
                // A hit returns a copy carrying the current raw input as its name, so "Steve" and
                // "STEVE" share one entry yet each doll keeps its own spelling.
                return copyProfileData(target.rawInput, cachedEntry.data);
            }

            // Two-argument remove deletes only this exact entry, so a fresh entry put meanwhile by
            // another thread survives.
            PROFILE_LOOKUP_CACHE.remove(cacheKey, cachedEntry);
        }

        if (target.littleSkinTid != null && !target.littleSkinTid.isEmpty()) {
            CustomSkinData skin = resolveLittleSkinSkinData(target.littleSkinTid);
            if (skin != null) {
                return cacheProfileData(cacheKey,
                        new ProfileData(target.rawInput, littleSkinUuid(target.littleSkinTid), "", "", skin.url, skin.model));
            }
        }

        if (target.mojangName != null && !target.mojangName.isEmpty()) {
            UUID onlineUuid = resolveOnlineUuid(target.mojangName);
            if (onlineUuid != null) {
                SkinData skin = resolveSkinData(onlineUuid);
                if (skin == null) {
                    // A UUID without a textures property is returned without caching, so the next
                    // lookup for this name asks Mojang again.
                    return new ProfileData(target.rawInput, onlineUuid, "", "", "", "");
                }

                return cacheProfileData(cacheKey,
                        new ProfileData(target.rawInput, onlineUuid, skin.value, skin.signature, "", ""));
            }
        }

        if (target.customSkinUrl != null && !target.customSkinUrl.isEmpty()) {
            // resolveDirectSkinData never returns null, so once this branch is reached it produces
            // a cached result.
            CustomSkinData skin = resolveDirectSkinData(target.customSkinUrl);
            if (skin != null) {
                return cacheProfileData(cacheKey,
                        new ProfileData(target.rawInput, customSkinUuid(target.customSkinUrl), "", "", skin.url, skin.model));
            }
        }

        // The fallback is not cached. Every later call for the same input repeats all the network
        // attempts first.
        UUID fallback = offlineUuid(target.rawInput);
        return new ProfileData(target.rawInput, fallback, "", "", "", "");
    }

    private static class SkinData {
        final String value;
        final String signature;

        SkinData(String value, String signature) {
            this.value = value;
            this.signature = signature;
        }
    }

    private static class CustomSkinData {
        final String url;
        final String model;

        CustomSkinData(String url, String model) {
            this.url = url;
            this.model = model;
        }
    }

    /**
     * Only a non-empty skin value adds the "textures" property. A missing signature is stored as
     * "", so the property is unsigned.
     */
    private static GameProfile buildProfile(UUID uuid, String name, String skinValue, String skinSignature) {
        GameProfile profile = new GameProfile(uuid, name);
        if (skinValue != null && !skinValue.isEmpty()) {
            String sig = (skinSignature != null && !skinSignature.isEmpty()) ? skinSignature : "";
            profile.getProperties().put("textures", new Property("textures", skinValue, sig));
        }
        return profile;
    }

    private static ProfileLookupTarget parseLookupTarget(String rawInput) {
        // Checks compare a lowercased copy but cut from the original, so "LS:42" and "ls:42" both
        // yield tid "42".
        String input = sanitizeName(rawInput);
        String lowerInput = input.toLowerCase(Locale.ROOT);

        if (lowerInput.startsWith(LITTLE_SKIN_PREFIX)) {
            // "ls:abc" gives a null tid and no other field, so it reaches the offline fallback
            // with cache key "fallback:ls:abc".
            return new ProfileLookupTarget(input, null, normalizeDigits(input.substring(LITTLE_SKIN_PREFIX.length())), null);
        }

        if (lowerInput.startsWith(LITTLE_SKIN_TID_PREFIX)) {
            return new ProfileLookupTarget(input, null, normalizeDigits(input.substring(LITTLE_SKIN_TID_PREFIX.length())), null);
        }

        if (lowerInput.startsWith(LITTLE_SKIN_LONG_PREFIX)) {
            return new ProfileLookupTarget(input, null, normalizeDigits(input.substring(LITTLE_SKIN_LONG_PREFIX.length())), null);
        }

        // After the explicit prefixes, PlayerDollItemData may still find a texture id in other
        // forms of input. A non-null result takes priority over the NameMC and URL checks.
        String littleSkinTid = PlayerDollItemData.extractLittleSkinTid(input);
        if (littleSkinTid != null) {
            return new ProfileLookupTarget(input, null, littleSkinTid, null);
        }

        if (lowerInput.startsWith(NAME_MC_PREFIX)) {
            String hash = normalizeHex(input.substring(NAME_MC_PREFIX.length()));
            // A non-hex suffix such as "nm:xyz" yields a target with nothing to fetch, so it ends
            // at the offline fallback.
            return new ProfileLookupTarget(input, null, null, hash == null ? null : buildNameMcTextureUrl(hash));
        }

        if (lowerInput.startsWith(NAME_MC_LONG_PREFIX)) {
            String hash = normalizeHex(input.substring(NAME_MC_LONG_PREFIX.length()));
            return new ProfileLookupTarget(input, null, null, hash == null ? null : buildNameMcTextureUrl(hash));
        }

        // A hash found inside the input passes through normalizeHex, so non-hex results count as
        // not found. The bare-hash form is tried only after that.
        String nameMcHash = normalizeHex(PlayerDollItemData.extractNameMcHash(input));
        if (nameMcHash == null) {
            nameMcHash = PlayerDollItemData.extractBareNameMcHash(input);
        }
        if (nameMcHash != null) {
            return new ProfileLookupTarget(input, null, null, buildNameMcTextureUrl(nameMcHash));
        }

        // Only input that normalizeCustomSkinUrl accepts as a skin-like http(s) URL becomes a
        // direct URL target. Anything else is treated as a player name.
        String customSkinUrl = normalizeCustomSkinUrl(input);
        if (customSkinUrl != null) {
            return new ProfileLookupTarget(input, null, null, customSkinUrl);
        }

        // The last case: any other input is a Mojang name, and a digit-only one is also tried as a
        // LittleSkin texture id.
        String digitOnlyTid = isDigits(input) ? input : null;
        return new ProfileLookupTarget(input, input, digitOnlyTid, null);
    }

    private static String normalizeDigits(String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        // Leading and trailing spaces are allowed and removed, so "ls: 42 " yields "42". Internal
        // spaces fail isDigits.
        return isDigits(trimmed) ? trimmed : null;
    }

    private static boolean isDigits(String value) {
        // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0–9.
        if (value == null || value.isBlank()) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the value lowercased when every char is ASCII 0–9, a–f or A–F. Anything else, or
     * blank input, gives null.
     */
    private static String normalizeHex(String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            boolean digit = ch >= '0' && ch <= '9';
            boolean lowerHex = ch >= 'a' && ch <= 'f';
            boolean upperHex = ch >= 'A' && ch <= 'F';
            if (!digit && !lowerHex && !upperHex) {
                return null;
            }
        }

        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static String buildNameMcTextureUrl(String textureHash) {
        // For example, hash "ab12" becomes the NameMC texture prefix + "ab12.png".
        return NAME_MC_TEXTURE_URL_PREFIX + textureHash + ".png";
    }

    private static String normalizeCustomSkinUrl(String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        try {
            // A plain name such as "Steve" has no scheme, so URI.create(...).toURL() throws and
            // the catch returns null.
            URL url = toUrl(trimmed);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }

            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
            String path = url.getPath() == null ? "" : url.getPath().toLowerCase(Locale.ROOT);
            // The path check ignores case and ignores any query, so ".../skin.PNG?x=1" passes. The
            // original trimmed string is returned, with its case kept.
            if (path.endsWith(".png")) {
                return trimmed;
            }

            // Paths under known texture hosts pass even without a .png ending.
            if ("textures.minecraft.net".equals(host) && path.startsWith("/texture/")) {
                return trimmed;
            }

            if (("littleskin.cn".equals(host) || "www.littleskin.cn".equals(host)) && path.startsWith("/textures/")) {
                return trimmed;
            }

            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String buildLookupCacheKey(ProfileLookupTarget target) {
        if (target.littleSkinTid != null && !target.littleSkinTid.isEmpty()) {
            // A bare-digit input keeps its own "digits:" key because its result may come from
            // LittleSkin or Mojang, while "ls:42" gets "littleskin:42".
            if (isDigits(target.rawInput) && target.mojangName != null && !target.mojangName.isEmpty()) {
                return "digits:" + target.littleSkinTid;
            }
            return "littleskin:" + target.littleSkinTid;
        }

        if (target.customSkinUrl != null && !target.customSkinUrl.isEmpty()) {
            // When the URL holds a NameMC hash, every spelling of that texture shares one
            // "namemc:" key.
            String nameMcHash = normalizeHex(PlayerDollItemData.extractNameMcHash(target.customSkinUrl));
            if (nameMcHash != null) {
                return "namemc:" + nameMcHash;
            }

            return "url:" + target.customSkinUrl;
        }

        if (target.mojangName != null && !target.mojangName.isEmpty()) {
            return "player:" + target.mojangName.toLowerCase(Locale.ROOT);
        }

        // Reached for targets with nothing to fetch, such as "nm:xyz", which gives
        // "fallback:nm:xyz".
        return "fallback:" + target.rawInput.toLowerCase(Locale.ROOT);
    }

    private static ProfileData cacheProfileData(String cacheKey, ProfileData data) {
        // The entry expires two minutes after insertion. Pruning first keeps the map from holding
        // expired entries of other keys.
        pruneExpiredProfileCache(System.currentTimeMillis());
        PROFILE_LOOKUP_CACHE.put(cacheKey, new CachedProfileData(data, System.currentTimeMillis() + PROFILE_CACHE_TTL_MS));
        return data;
    }

    private static void pruneExpiredProfileCache(long now) {
        // Entries expiring exactly at now are removed, matching the strict greater-than test for a
        // live hit in fetchProfileData.
        PROFILE_LOOKUP_CACHE.entrySet().removeIf(entry -> entry.getValue().expiresAtMs <= now);
    }

    private static ProfileData copyProfileData(String targetName, ProfileData data) {
        return new ProfileData(
                targetName,
                data.uuid,
                data.skinValue,
                data.skinSignature,
                data.customSkinUrl,
                data.customSkinModel
        );
    }

    /**
     * Derived from the texture id, so every doll showing LittleSkin texture 42 shares one UUID,
     * distinct from any offline name UUID.
     */
    private static UUID littleSkinUuid(String textureId) {
        return UUID.nameUUIDFromBytes(("LittleSkinTexture:" + textureId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the full URL string, so URLs differing only in case or query give different UUIDs.
     */
    private static UUID customSkinUuid(String textureUrl) {
        return UUID.nameUUIDFromBytes(("CustomSkinTexture:" + textureUrl).getBytes(StandardCharsets.UTF_8));
    }

    private static UUID resolveOnlineUuid(String name) {
        try {
            // The name is URL-encoded, so spaces or symbols cannot alter the path.
            URL url = toUrl("https://api.mojang.com/users/profiles/minecraft/" +
                    URLEncoder.encode(name, StandardCharsets.UTF_8));
            HttpURLConnection connection = openConnection(url, "application/json,*/*;q=0.8");
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including the no-such-player responses, yields null, and
            // the caller moves on to the next service.
            if (responseCode != 200) {
                connection.disconnect();
                return null;
            }
            String jsonResponse = readAll(connection);
            connection.disconnect();

            JsonObject obj = JsonParser.parseString(jsonResponse).getAsJsonObject();
            if (!obj.has("id")) {
                return null;
            }

            String uuidStr = obj.get("id").getAsString();
            if (uuidStr == null || uuidStr.isEmpty()) {
                return null;
            }

            // Turns the 32-hex id into dashed form for UUID.fromString. For example,
            // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
            String uuidFormatted = uuidStr.replaceFirst(
                    "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})",
                    "$1-$2-$3-$4-$5"
            );
            return UUID.fromString(uuidFormatted);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static SkinData resolveSkinData(UUID uuid) {
        try {
            String uuidNoDash = uuid.toString().replace("-", "");
            // Asks for signed properties so the response can include the signature read below.
            URL url = toUrl("https://sessionserver.mojang.com/session/minecraft/profile/" +
                    uuidNoDash + "?unsigned=false");
            HttpURLConnection connection = openConnection(url, "application/json,*/*;q=0.8");
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                connection.disconnect();
                return null;
            }
            String jsonResponse = readAll(connection);
            connection.disconnect();

            JsonObject obj = JsonParser.parseString(jsonResponse).getAsJsonObject();
            if (!obj.has("properties")) {
                return null;
            }

            JsonArray props = obj.getAsJsonArray("properties");
            // The first property named "textures" decides. An empty value there returns null
            // rather than searching further.
            for (JsonElement el : props) {
                if (!el.isJsonObject()) {
                    continue;
                }

                JsonObject property = el.getAsJsonObject();
                if (!property.has("name") || !property.has("value")) {
                    continue;
                }

                if (!"textures".equals(property.get("name").getAsString())) {
                    continue;
                }

                String value = property.get("value").getAsString();
                // A missing signature becomes "", which buildProfile then stores as an unsigned
                // property.
                String signature = property.has("signature") ? property.get("signature").getAsString() : "";
                if (value == null || value.isEmpty()) {
                    return null;
                }

                return new SkinData(value, signature == null ? "" : signature);
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static CustomSkinData resolveLittleSkinSkinData(String textureId) {
        try {
            // The texture metadata endpoint returns JSON. Only "hash" and "type" are read.
            URL url = toUrl(LITTLE_SKIN_BASE_URL + "/texture/" + textureId);
            HttpURLConnection connection = openConnection(url, "application/json,*/*;q=0.8");
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                connection.disconnect();
                return null;
            }
            String jsonResponse = readAll(connection);
            connection.disconnect();

            JsonObject obj = JsonParser.parseString(jsonResponse).getAsJsonObject();
            if (!obj.has("hash")) {
                return null;
            }

            String hash = obj.get("hash").getAsString();
            if (hash == null || hash.isEmpty()) {
                return null;
            }

            String type = obj.has("type") ? obj.get("type").getAsString() : "";
            // Only an "alex" or "slim" type, in any case, gives "slim". A missing or other type
            // gives "default".
            String model = ("alex".equalsIgnoreCase(type) || "slim".equalsIgnoreCase(type)) ? "slim" : "default";
            return new CustomSkinData(LITTLE_SKIN_TEXTURE_URL_PREFIX + hash, model);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static CustomSkinData resolveDirectSkinData(String textureUrl) {
        // Model detection may download the image. Any failure falls back to "default", which is
        // why this method cannot return null.
        String model = detectSlimModel(textureUrl) ? "slim" : "default";
        return new CustomSkinData(textureUrl, model);
    }

    private static boolean detectSlimModel(String textureUrl) {
        try {
            // The image is downloaded only when isPublicAddressUrl passes. Otherwise the skin is
            // treated as default.
            if (!isPublicAddressUrl(textureUrl)) {
                return false;
            }

            // Both a null and an empty download count as not slim.
            byte[] bytes = RemoteSkinFetchUtil.downloadBytes(textureUrl, "image/png,image/*;q=0.8,*/*;q=0.5");
            if (bytes == null || bytes.length == 0) {
                return false;
            }

            // ImageIO.read returns null for data it cannot decode. isSlimSkin treats that as not
            // slim.
            try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
                return isSlimSkin(ImageIO.read(inputStream));
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isPublicAddressUrl(String textureUrl) {
        try {
            if (RemoteSkinFetchUtil.isSkinServiceUrl(textureUrl)) {
                return true; // the skin service of the setting stands in for this public host
            }

            // Every address the host resolves to is checked. A single private or local address
            // rejects the whole URL.
            String host = toUrl(textureUrl).getHost();
            if (host == null || host.isEmpty()) {
                return false;
            }

            for (InetAddress address : InetAddress.getAllByName(host)) {
                // The last test masks the first IPv6 byte with 0xFE. A result of 0xFC covers both
                // fc00::/8 and fd00::/8, so for example 0xFD & 0xFE = 0xFC.
                if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress() || address.isMulticastAddress()
                        || (address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Non-square images, such as 64×32, and unreadable images return false before any pixel is
     * read.
     */
    private static boolean isSlimSkin(BufferedImage image) {
        BufferedImage normalizedImage = normalizeSlimDetectionImage(image);
        if (normalizedImage == null || normalizedImage.getWidth() != 64 || normalizedImage.getHeight() != 64) {
            return false;
        }

        // All eight listed pixels must have alpha 0. One opaque or partly transparent pixel makes
        // the skin default.
        return isTransparent(normalizedImage, 46, 52)
                && isTransparent(normalizedImage, 47, 52)
                && isTransparent(normalizedImage, 54, 20)
                && isTransparent(normalizedImage, 55, 20)
                && isTransparent(normalizedImage, 46, 63)
                && isTransparent(normalizedImage, 47, 63)
                && isTransparent(normalizedImage, 54, 31)
                && isTransparent(normalizedImage, 55, 31);
    }

    /**
     * 64×64 images are used as they are. Other square sizes are rescaled, so the fixed test
     * coordinates stay valid.
     */
    private static BufferedImage normalizeSlimDetectionImage(BufferedImage image) {
        if (image == null) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        if (width == 64 && height == 64) {
            return image;
        }

        if (width == height) {
            return scaleSkinImage(image, 64, 64);
        }

        // Non-square images get null, so isSlimSkin reports default.
        return null;
    }

    /**
     * Nearest-neighbour sampling by integer division. From 128×128, target x = 63 reads source x =
     * 63 × 128 / 64 = 126.
     */
    private static BufferedImage scaleSkinImage(BufferedImage image, int targetWidth, int targetHeight) {
        BufferedImage scaledImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < targetHeight; y++) {
            int sourceY = y * image.getHeight() / targetHeight;
            for (int x = 0; x < targetWidth; x++) {
                int sourceX = x * image.getWidth() / targetWidth;
                scaledImage.setRGB(x, y, image.getRGB(sourceX, sourceY));
            }
        }

        return scaledImage;
    }

    private static boolean isTransparent(BufferedImage image, int x, int y) {
        // Alpha is the top byte of ARGB. For example, 0x00FFFFFF is transparent and 0x01000000 is
        // not.
        return ((image.getRGB(x, y) >>> 24) & 0xFF) == 0;
    }

    private static URL toUrl(String value) throws Exception {
        // URI.create rejects spaces and other illegal characters with an exception, and toURL
        // rejects relative URIs. Every caller catches both.
        return URI.create(value).toURL();
    }

    private static HttpURLConnection openConnection(URL url, String accept) throws Exception {
        // The URL is first passed through toSkinServiceUrl, so the connection may go to a
        // different host than the one given.
        HttpURLConnection connection = (HttpURLConnection) toUrl(RemoteSkinFetchUtil.toSkinServiceUrl(url.toString())).openConnection();
        connection.setRequestMethod("GET");
        // Five-second limits each for connecting and reading bound how long one lookup step can
        // hang the async thread or a preview caller.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setRequestProperty("Accept", accept);
        return connection;
    }

    private static String readAll(HttpURLConnection connection) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators. That is harmless for the JSON parsed here but
            // would change multi-line text.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }
}
