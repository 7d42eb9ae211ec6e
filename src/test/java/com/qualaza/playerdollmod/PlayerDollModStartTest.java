/*
 * Boots the host through ExampleHost.boot() in each test and checks the mod's startup. Blocks,
 * items, the item group, block entity types and the screen handler must sit in the game registries
 * under the mod's ID, and each client-to-server payload must have both a codec and a server
 * receiver. PlayerDollConfig must read an existing playerdollmod.json from the config directory
 * and write one with every default when none exists.
 */
package com.qualaza.playerdollmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaza.playerdollmod.util.PlayerDollConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;

class PlayerDollModStartTest {
    /**
     * Builds an identifier in the mod's namespace, so each lookup below gives only the path, such
     * as "player_doll" under PlayerDollMod.MOD_ID.
     */
    private static class_2960 id(String path) {
        return class_2960.method_60655(PlayerDollMod.MOD_ID, path);
    }

    @Test
    void entryPointsRegisterEverythingUnderTheModId() {
        ExampleHost.boot();
        // Each of the three doll blocks and their three hitbox blocks must be present; the block
        // name serves as the failure message.
        for (String block : List.of("player_doll", "chibi_doll", "display_doll", "player_doll_hitbox", "chibi_doll_hitbox", "display_doll_hitbox")) {
            assertNotNull(class_7923.field_41175.method_10223(id(block)), block);
        }
        // The items, group, block entity types and screen handler are compared with the mod's own
        // fields, so a different object under the same path fails. Block entity types use a "_be"
        // suffix, while the display doll's item and screen handler share the path "display_doll".
        assertEquals(PlayerDollMod.DOLL_ITEM, class_7923.field_41178.method_10223(id("player_doll")));
        assertEquals(PlayerDollMod.CHIBI_DOLL_ITEM, class_7923.field_41178.method_10223(id("chibi_doll")));
        assertEquals(PlayerDollMod.DISPLAY_DOLL_ITEM, class_7923.field_41178.method_10223(id("display_doll")));
        assertEquals(PlayerDollMod.DOLL_GROUP, class_7923.field_44687.method_10223(id("doll_group")));
        assertEquals(PlayerDollMod.DOLL_ENTITY_TYPE, class_7923.field_41181.method_10223(id("player_doll_be")));
        assertEquals(PlayerDollMod.CHIBI_DOLL_ENTITY_TYPE, class_7923.field_41181.method_10223(id("chibi_doll_be")));
        assertEquals(PlayerDollMod.DISPLAY_DOLL_ENTITY_TYPE, class_7923.field_41181.method_10223(id("display_doll_be")));
        assertEquals(PlayerDollMod.DISPLAY_DOLL_SCREEN_HANDLER, class_7923.field_41187.method_10223(id("display_doll")));
        // Each of the eight payload types needs both a client-to-server codec and a server
        // receiver; having only one of the two fails here, with the payload's ID as the message.
        for (class_8710.class_9154<?> payload : List.of(PlayerDollMod.DOLL_PAYLOAD_ID, PlayerDollMod.POSE_PAYLOAD_ID,
                PlayerDollMod.FRAME_TOGGLE_PAYLOAD_ID, PlayerDollMod.GLOW_CONFIG_PAYLOAD_ID, PlayerDollMod.DISPLAY_SIDE_OFFSET_PAYLOAD_ID,
                PlayerDollMod.NAME_TAG_PAYLOAD_ID, PlayerDollMod.VISIBLE_CONFIG_PAYLOAD_ID, PlayerDollMod.SKIN_DATA_PAYLOAD_ID)) {
            assertNotNull(PayloadTypeRegistry.playC2S().codec(payload), payload.id().toString());
            assertNotNull(ServerPlayNetworking.receiver(payload), payload.id().toString());
        }
    }

    @Test
    void configIsWrittenWithDefaultsWhenAbsentAndReadWhenPresent() throws Exception {
        ExampleHost.boot();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("playerdollmod.json");
        try {
            // Only two of the six keys are given false; PLAYER's glow key is absent, so it reads
            // as its default true.
            Files.writeString(file, "{\"glow_chibi\": false, \"cape_display\": false}");
            PlayerDollConfig.load();
            assertFalse(PlayerDollConfig.isGlowing(PlayerDollConfig.DollType.CHIBI));
            assertFalse(PlayerDollConfig.isCapeEnabled(PlayerDollConfig.DollType.DISPLAY));
            assertTrue(PlayerDollConfig.isGlowing(PlayerDollConfig.DollType.PLAYER));
        } finally {
            // A file without the keys reads as the defaults; without a file, the defaults are written
            Files.writeString(file, "{}");
            PlayerDollConfig.load();
            Files.delete(file);
            PlayerDollConfig.load();
        }
        // Reached only when the reads above passed; the file parsed here is the one the final load
        // in finally wrote, and each of the six keys must be present and true.
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (String key : List.of("glow_player", "glow_chibi", "glow_display", "cape_player", "cape_chibi", "cape_display")) {
            assertTrue(written.get(key).getAsBoolean(), key);
        }
    }
}
