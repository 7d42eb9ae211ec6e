/*
 * Hooks the anvil's result update so that renaming a lone player doll writes the typed name as its
 * player id. The id goes into the item data and the block entity NBT, together with profile fields
 * such as UUID and skin. Profile data comes from a static cache shared by all anvils. On a miss,
 * an offline-UUID fallback is written immediately and one asynchronous lookup per trimmed,
 * lowercased name is started. When the lookup finishes it fills the cache, and the anvil update is
 * re-run on the server thread if the player still has this anvil open, so the re-run finds the
 * cached profile.
 */
package com.qualaza.playerdollmod.mixin;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1706;
import net.minecraft.class_1731;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3915;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1706.class)
public abstract class AnvilScreenHandlerMixin {

    private static final String NBT_PLAYER_NAME = "PlayerName";
    private static final String NBT_PLAYER_UUID = "PlayerUUID";
    private static final String NBT_SKIN_VALUE = "SkinValue";
    private static final String NBT_SKIN_SIGNATURE = "SkinSignature";
    private static final String NBT_CUSTOM_SKIN_URL = "CustomSkinUrl";
    private static final String NBT_CUSTOM_SKIN_MODEL = "CustomSkinModel";
    private static final String NBT_CUSTOM_SKIN_DATA = "CustomSkinData";
    /**
     * Both maps are keyed by the trimmed, lowercased name. The cache holds finished lookups, and
     * the in-flight map holds at most one pending lookup per key.
     */
    private static final Map<String, PlayerDollBlockEntity.PreviewProfileData> PROFILE_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, CompletableFuture<PlayerDollBlockEntity.PreviewProfileData>> PROFILE_INFLIGHT = new ConcurrentHashMap<>();

    @Shadow
    private String field_7774;

    @Shadow
    @Final
    private class_3915 field_7770;

    /**
     * Runs when the anvil's result update returns, so the vanilla output and level cost are
     * already set.
     */
    @Inject(method = "method_24928", at = @At("RETURN"))
    private void playerdollmod$applyAnvilPlayerId(CallbackInfo ci) {
        class_1263 input = playerdollmod$getForgingAccessor().playerdollmod$getInput();
        class_1731 output = playerdollmod$getForgingAccessor().playerdollmod$getOutput();
        class_1799 source = input.method_5438(0);
        if (source.method_7960() || !source.method_31574(PlayerDollMod.DOLL_ITEM)) {
            return;
        }

        // 仅在第二格为空（纯改名）时应用
        if (!input.method_5438(1).method_7960()) {
            return;
        }

        String playerId = normalizeRenamedPlayerId(field_7774);
        if (playerId.isEmpty()) {
            return;
        }

        class_1799 result = output.method_5438(0);
        // An empty output or a cost of zero or less means the anvil offers no valid result, so
        // nothing is changed.
        if (result.method_7960() || field_7770.method_17407() <= 0) {
            return;
        }

        // The output stack is copied, edited, and then put back into the output slot.
        class_1799 updated = result.method_7972();
        PlayerDollItemData.setPlayerName(updated, playerId);

        // Missing block entity data starts from the empty default. The NBT read from it is edited,
        // then stored back as a new component value below.
        class_9279 beData = updated.method_57825(class_9334.field_49611, class_9279.field_49302);
        class_2487 nbt = beData.method_57461();
        // 记录应用时的玩家 ID（字符串）
        nbt.method_10582(NBT_PLAYER_NAME, playerId);
        nbt.method_10582("id", "playerdollmod:player_doll_be");
        // Apply cached profile data to NBT
        applyProfileData(nbt, resolveCachedProfile(playerId));
        updated.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
        PlayerDollMod.ensureDollBlockEntityDataId(updated);
        output.method_5447(0, updated);
        ((class_1703) (Object) this).method_7623();
    }

    /**
     * A cache hit is returned as is. On a miss, the caller gets an offline UUID with empty skin
     * fields straight away, and the lookup started below re-runs the update later. For example,
     * after a lookup for "Steve" completes, renaming another doll to "steve" finds the cached
     * entry at once.
     */
    private PlayerDollBlockEntity.PreviewProfileData resolveCachedProfile(String playerId) {
        String normalizedId = normalizeProfileCacheKey(playerId);
        PlayerDollBlockEntity.PreviewProfileData cached = PROFILE_CACHE.get(normalizedId);
        if (cached != null) {
            return cached;
        }

        // Return an offline fallback immediately instead of waiting for the lookup
        PlayerDollBlockEntity.PreviewProfileData fallback = new PlayerDollBlockEntity.PreviewProfileData(
            PlayerDollBlockEntity.resolvePreviewOfflineUuid(playerId),
            "",
            "",
            "",
            ""
        );

        // Asynchronously fetch profile data; when ready, update cache and recalculate result on server thread
        requestProfileLookup(playerId, normalizedId);
        return fallback;
    }

    private void requestProfileLookup(String playerId, String normalizedId) {
        // computeIfAbsent keeps one lookup per key, so several anvils renaming to the same name
        // share one future.
        CompletableFuture<PlayerDollBlockEntity.PreviewProfileData> inFlight = PROFILE_INFLIGHT.computeIfAbsent(normalizedId, key ->
            CompletableFuture.supplyAsync(() -> {
                try {
                    return PlayerDollBlockEntity.resolvePreviewProfileData(playerId);
                } catch (Exception ignored) {
                    return new PlayerDollBlockEntity.PreviewProfileData(
                        PlayerDollBlockEntity.resolvePreviewOfflineUuid(playerId),
                        "",
                        "",
                        "",
                        ""
                    );
                }
            }).whenCompleteAsync((profileData, error) -> {
                PROFILE_INFLIGHT.remove(key);
                if (profileData != null) {
                    PROFILE_CACHE.put(key, profileData);
                }
            })
        );
        inFlight.thenRun(() -> {
            class_1657 player = playerdollmod$getForgingAccessor().playerdollmod$getPlayer();
            // Without a server, no update is re-run.
            if (player.method_5682() == null) {
                return;
            }

            // The re-run is queued on the server thread. It is skipped if the player has since
            // closed this anvil or opened another screen.
            player.method_5682().execute(() -> {
                if (player.field_7512 != (class_1703) (Object) this) {
                    return;
                }

                ((class_1706) (Object) this).method_24928();
            });
        });
    }

    private ForgingScreenHandlerAccessor playerdollmod$getForgingAccessor() {
        return (ForgingScreenHandlerAccessor) this;
    }

    /**
     * All six keys are removed before writing, so a doll renamed from one player to another keeps
     * none of the earlier skin data. CustomSkinData is only ever removed here. With the fallback
     * profile, only PlayerUUID is written.
     */
    private static void applyProfileData(class_2487 nbt, PlayerDollBlockEntity.PreviewProfileData profileData) {
        // Clear stale profile-related keys first
        nbt.method_10551(NBT_PLAYER_UUID);
        nbt.method_10551(NBT_SKIN_VALUE);
        nbt.method_10551(NBT_SKIN_SIGNATURE);
        nbt.method_10551(NBT_CUSTOM_SKIN_URL);
        nbt.method_10551(NBT_CUSTOM_SKIN_MODEL);
        nbt.method_10551(NBT_CUSTOM_SKIN_DATA);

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

    /**
     * A null or whitespace-only rename gives an empty id, which the update treats as no rename.
     */
    private static String normalizeRenamedPlayerId(String rawName) {
        if (rawName == null) {
            return "";
        }
        return rawName.trim();
    }

    /**
     * Lowercasing with Locale.ROOT lets "Steve" and "steve" share one cache entry and one lookup,
     * whatever the default locale.
     */
    private static String normalizeProfileCacheKey(String playerId) {
        return playerId.trim().toLowerCase(Locale.ROOT);
    }
}
