/*
 * Drives the mod's player-ID lookup end to end against SkinWebService, a local HTTP server whose
 * URL goes in the system property SkinWebService.SETTING for the whole class, so the mod's skin
 * hosts are asked there. Most tests register a profile or texture on the service and set a doll's
 * player ID through setPlayerId. They then check the server's block entity (UUID, textures
 * property, custom skin URL, slim flag) and poll the client's render with drawnUntil until the
 * expected textured parts appear. The service's requests list records each path asked, so tests
 * can assert which hosts were reached. Skin images come from skin and png.
 */
package com.qualaza.playerdollmod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.ClientDolls;
import com.qualaza.playerdollmod.util.RemoteSkinFetchUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3965;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;
import standin.SkinWebService;

/** A doll's player ID looked up on the stand-in skin web service, the mod's setting pointing the skin hosts at it. */
class SkinLookupTest {
    /**
     * Accept header value passed to downloadBytes: PNG first, then other images and anything else
     * at lower q weights.
     */
    private static final String PNG = "image/png,image/*;q=0.8,*/*;q=0.5";
    private static ExampleHost host;
    private static SkinWebService service;
    /**
     * Value the system property had before this class ran, or null if it was unset;
     * stopSkinService puts it back so later classes are not pointed at a stopped server.
     */
    private static String setting;

    @BeforeAll
    static void startSkinService() throws Exception {
        host = ExampleHost.boot();
        service = new SkinWebService();
        setting = System.getProperty(SkinWebService.SETTING);
        // Set before any test so every lookup reaches the local service;
        // aLookupThatEndsAfterALaterPlayerIdDoesNotUndoIt changes it for a while and sets it back
        // to service.url().
        System.setProperty(SkinWebService.SETTING, service.url());
    }

    @AfterAll
    static void stopSkinService() {
        // Clears the property rather than setting null, since System.setProperty rejects a null
        // value.
        if (setting == null) System.clearProperty(SkinWebService.SETTING); else System.setProperty(SkinWebService.SETTING, setting);
        service.stop();
    }

    @Test
    void mojangNameStoresUuidAndSignedTexturesAndTheClientDrawsTheSlimSkinAndCape() throws Exception {
        UUID id = UUID.fromString("5e1f0c3a-7d2b-4c11-9a0e-2b7c4d6e8f10");
        // addProfile gets true as its fourth argument here, and the signed textures are later
        // expected to name the slim model; the non-slim image serves as the cape.
        byte[] skinPng = skin(true, 0x3366CC, 64);
        byte[] capePng = skin(false, 0xAA2222, 64);
        service.addProfile("Doll_Maker", id, skinPng, true, capePng);
        // addTexture returns the texture's URL, and the cache key joins the profile UUID with that
        // URL, the same way the client names its cached file and texture.
        String key = ClientDolls.cacheKey(id, service.addTexture(skinPng));
        String capeKey = ClientDolls.cacheKey(id, service.addTexture(capePng));
        // The cape is deleted here because setPlayerId deletes a cape file only under the skin's
        // key, and this cape has its own key.
        Files.deleteIfExists(cacheDir().resolve("capes/" + capeKey + ".png"));
        PlayerDollBlockEntity doll = setPlayerId(200, "Doll_Maker", key);

        assertEquals(id, doll.getProfile().getId());
        // The first "textures" property must carry a non-empty signature; its value is Base64
        // JSON, and textures.SKIN.metadata.model in it must read "slim".
        Property textures = doll.getProfile().getProperties().get("textures").iterator().next();
        assertFalse(textures.signature().isEmpty());
        JsonObject skin = JsonParser.parseString(new String(Base64.getDecoder().decode(textures.value()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN");
        assertEquals("slim", skin.getAsJsonObject("metadata").get("model").getAsString());

        String skinTexture = "playerdollmod:remote_skins/" + key;
        // A slim arm is drawn 3 wide (3x12x4) where a classic arm is 4 wide, and the cape appears
        // as a 10x16x1 cloak from the remote_capes texture.
        List<String> drawn = drawnUntil(200, skinTexture + " right_arm 3x12x4", "playerdollmod:remote_capes/" + capeKey + " cloak 10x16x1");
        assertTrue(drawn.contains(skinTexture + " left_arm 3x12x4"), drawn.toString());
        // After drawing, both downloads must be saved in the cache directory as KEY.png.
        assertTrue(Files.isRegularFile(cacheDir().resolve("skins/" + key + ".png")));
        assertTrue(Files.isRegularFile(cacheDir().resolve("capes/" + capeKey + ".png")));
    }

    @Test
    void littleSkinIdGivesTheTextureUrlAndModelOfTheTexture() throws Exception {
        byte[] png = skin(true, 0x22AA44, 64);
        service.addLittleSkinTexture("7001", "Kiwi", png, true);
        // For a LittleSkin ID, the UUID comes from "LittleSkinTexture:" plus the ID. The URL is
        // the service's texture URL with the textures.minecraft.net prefix swapped for the
        // littleskin.cn textures path, which the doll's URL is checked against.
        String key = ClientDolls.cacheKey(UUID.nameUUIDFromBytes("LittleSkinTexture:7001".getBytes(StandardCharsets.UTF_8)),
                service.addTexture(png).replace("http://textures.minecraft.net/texture/", "https://littleskin.cn/textures/"));
        PlayerDollBlockEntity doll = setPlayerId(210, "ls:7001", key);

        assertTrue(doll.getCustomSkinUrl().startsWith("https://littleskin.cn/textures/"), doll.getCustomSkinUrl());
        assertTrue(doll.isCustomSkinSlim());
        drawnUntil(210, "playerdollmod:remote_skins/" + key + " right_arm 3x12x4");
        // The ID was resolved through the littleskin.cn/texture/7001 path on the service.
        assertTrue(service.requests.contains("littleskin.cn/texture/7001"), service.requests.toString());
    }

    @Test
    void nameMcHashGivesTheNameMcTextureUrl() throws Exception {
        service.addNameMcSkin("c0ffee00d011face", skin(false, 0x884400, 64));
        String url = "https://s.namemc.com/i/c0ffee00d011face.png";
        // A 16-character hex hash becomes an s.namemc.com image URL, and a custom URL's UUID comes
        // from "CustomSkinTexture:" plus the URL.
        String key = ClientDolls.cacheKey(UUID.nameUUIDFromBytes(("CustomSkinTexture:" + url).getBytes(StandardCharsets.UTF_8)), url);
        PlayerDollBlockEntity doll = setPlayerId(220, "C0FFEE00D011FACE", key);

        assertEquals(url, doll.getCustomSkinUrl());
        // The skin was made without slim arms, so it reads as classic and is drawn 4 wide.
        assertFalse(doll.isCustomSkinSlim());
        drawnUntil(220, "playerdollmod:remote_skins/" + key + " right_arm 4x12x4");
    }

    @Test
    void directPngUrlIsDetectedSlimOnTheServerAndDrawnSlim() throws Exception {
        // addTexture gives a textures.minecraft.net URL that the setting routes to the service, so
        // the server treats it as a public host and downloads it to detect the slim model.
        String url = service.addTexture(skin(true, 0x5500AA, 64));
        String key = ClientDolls.cacheKey(UUID.nameUUIDFromBytes(("CustomSkinTexture:" + url).getBytes(StandardCharsets.UTF_8)), url);
        PlayerDollBlockEntity doll = setPlayerId(230, url, key);

        assertEquals(url, doll.getCustomSkinUrl());
        assertTrue(doll.isCustomSkinSlim());
        drawnUntil(230, "playerdollmod:remote_skins/" + key + " right_arm 3x12x4");
    }

    @Test
    void legacy64x32SkinIsExpandedAndDrawn() throws Exception {
        // A 64x32 image with every pixel zero. The old format has no left leg area, so a drawn
        // left_leg shows the image was expanded to 64x64.
        String url = service.addTexture(png(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB)));
        String key = ClientDolls.cacheKey(UUID.nameUUIDFromBytes(("CustomSkinTexture:" + url).getBytes(StandardCharsets.UTF_8)), url);
        setPlayerId(235, url, key);
        drawnUntil(235, "playerdollmod:remote_skins/" + key + " left_leg 4x12x4");
    }

    @Test
    void dollsOfOneOwnerWithOtherSkinUrlsAreDrawnInTheirOwnSkins() throws Exception {
        // Both dolls share one owner UUID but carry different CustomSkinUrl values, so only the
        // URL part of the cache key keeps their skins apart.
        UUID owner = UUID.randomUUID();
        int[] rgb = {0x112233, 0x445566};
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            String url = urls[i] = service.addTexture(skin(false, rgb[i], 64));
            // The dolls are placed 5 blocks apart, at x 250 and 255, from items whose block entity
            // data the lambda fills in.
            ClientDolls.place(new class_2338(250 + 5 * i, 64, 0), ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
                nbt.method_25927("PlayerUUID", owner);
                nbt.method_10582("PlayerName", "Owner");
                nbt.method_10582("CustomSkinUrl", url);
            }));
        }
        // Each is drawn in its own skin once the client has downloaded it (the fallback until then)
        for (int i = 0; i < 2; i++) {
            class_2960 skin = class_2960.method_60655("playerdollmod", "remote_skins/" + ClientDolls.cacheKey(owner, urls[i]));
            // Converts 0xRRGGBB to the ABGR int the texture holds; >>> binds before |. For
            // 0x112233, reverseBytes gives 0x33221100, the shift by 8 gives 0x00332211, and the
            // alpha OR gives 0xFF332211.
            int abgr = 0xFF000000 | Integer.reverseBytes(rgb[i]) >>> 8;
            assertEquals(abgr, ClientDolls.skinPixel(new class_2338(250 + 5 * i, 64, 0), skin, abgr));
        }
    }

    @Test
    void unknownNameGetsTheOfflineUuidAndTheDefaultSkin() throws Exception {
        // A null key means no cached skin file is removed, since no custom skin is expected.
        PlayerDollBlockEntity doll = setPlayerId(240, "Nobody_Here", null);

        // An unknown name falls back to the offline UUID built from "OfflinePlayer:" plus the
        // name, with an empty textures property.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Nobody_Here".getBytes(StandardCharsets.UTF_8)), doll.getProfile().getId());
        assertTrue(doll.getProfile().getProperties().get("textures").isEmpty());
        assertFalse(doll.hasCustomSkin());
        // The name was still asked of the profile API path on the service before the fallback.
        assertTrue(service.requests.contains("api.mojang.com/users/profiles/minecraft/Nobody_Here"), service.requests.toString());
        List<String> drawn = drawnUntil(240);
        // With no custom skin, the doll draws one of the game's built-in player textures; the
        // 8x8x8 head picks out the part to check.
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("minecraft:textures/entity/player/") && line.endsWith(" head 8x8x8")),
                drawn.toString());
    }

    @Test
    void aLookupThatEndsAfterALaterPlayerIdDoesNotUndoIt() throws Exception {
        PlayerDollBlockEntity doll = setPlayerId(245, "First_Name", null);
        class_2338 pos = doll.method_11016();
        // Stands the player beside this doll, as setPlayerId does, before the payloads are sent;
        // the player is moved back at the end.
        host.player.method_5814(pos.method_10263() + 0.5, 64.0, 3.5);
        // The earlier lookup waits on a host that answers nothing until the later ID is set, then fails (offline UUID)
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bounds accept, so the test fails after 10 seconds rather than hanging if no lookup
            // connects.
            silent.setSoTimeout(10_000);
            System.setProperty(SkinWebService.SETTING, "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort());
            ClientPlayNetworking.send(new PlayerDollMod.DollPayload(pos, "Slow_Name"));
            host.tick();
            // accept returns once the first lookup has connected, proving it is in flight before
            // the later ID is sent; the setting then goes back to the service so the later ID
            // resolves there.
            try (Socket asked = silent.accept()) {
                System.setProperty(SkinWebService.SETTING, service.url());
                ClientPlayNetworking.send(new PlayerDollMod.DollPayload(pos, "Later_Name"));
                // Waits at most 250 rounds of a tick plus 20 ms, about 5 seconds, for the later
                // name to reach the server's doll.
                for (int i = 0; i < 250 && !doll.getProfile().getName().equals("Later_Name"); i++) {
                    host.tick();
                    Thread.sleep(20);
                }
            }
        }
        // The accepted socket is closed by now, so the first lookup fails; these 50 rounds (about
        // a second) give its result time to arrive before the assertion checks that the later name
        // still holds.
        for (int i = 0; i < 50; i++) {
            host.tick();
            Thread.sleep(20);
        }
        host.player.method_5814(0.5, 64.0, 3.5);
        assertEquals("Later_Name", doll.getProfile().getName());
    }

    @Test
    void everyPrefixFormRoutesToItsService() {
        // Each input form maps to a service prefix and a lower-cased ID. Numeric LittleSkin forms
        // give littleskin, but "ls:12a" is not all digits and falls back to the raw input. Sixteen
        // hex characters give namemc while fifteen give a player name. http(s) URLs ending in .png
        // in any case, or on the two texture paths, give url, while .jpg and ftp URLs become
        // player names. Names are trimmed and lower-cased, and a blank input gives player:t_alex.
        Map<String, String> keys = Map.ofEntries(
                Map.entry("ls:12", "littleskin:12"),
                Map.entry("TID: 12", "littleskin:12"),
                Map.entry("LittleSkin:12", "littleskin:12"),
                Map.entry("https://littleskin.cn/texture/12", "littleskin:12"),
                Map.entry("12", "digits:12"),
                Map.entry("ls:12a", "fallback:ls:12a"),
                Map.entry("nm:C0FFEE", "namemc:c0ffee"),
                Map.entry("namemc:c0ffee", "namemc:c0ffee"),
                Map.entry("nm:coffee", "fallback:nm:coffee"),
                Map.entry("https://namemc.com/skin/c0ffee00d011face", "namemc:c0ffee00d011face"),
                Map.entry("https://s.namemc.com/i/c0ffee.png", "namemc:c0ffee"),
                Map.entry("C0FFEE00D011FACE", "namemc:c0ffee00d011face"),
                Map.entry("C0FFEE00D011FAC", "player:c0ffee00d011fac"),
                Map.entry("https://skins.example/a.PNG", "url:https://skins.example/a.PNG"),
                Map.entry("http://textures.minecraft.net/texture/ab", "url:http://textures.minecraft.net/texture/ab"),
                Map.entry("https://littleskin.cn/textures/ab", "url:https://littleskin.cn/textures/ab"),
                Map.entry("https://skins.example/a.jpg", "player:https://skins.example/a.jpg"),
                Map.entry("ftp://skins.example/a.png", "player:ftp://skins.example/a.png"),
                Map.entry(" Notch ", "player:notch"),
                Map.entry("  ", "player:t_alex"));
        // The input is the assertion message, so a failure names the form that routed wrong.
        keys.forEach((input, key) -> assertEquals(key, PlayerDollBlockEntity.normalizeLookupCacheKey(input), input));
    }

    @Test
    void secondLookupOfANameIsServedFromTheProfileCache() throws Exception {
        service.addProfile("Cached_One", UUID.randomUUID(), skin(false, 0x123456, 64), false, null);
        // The second lookup differs only in case; an equal result and an unchanged request count
        // show the profile cache matched it without asking the service again.
        PlayerDollBlockEntity.PreviewProfileData first = PlayerDollBlockEntity.resolvePreviewProfileData("Cached_One");
        int asked = service.requests.size();
        PlayerDollBlockEntity.PreviewProfileData second = PlayerDollBlockEntity.resolvePreviewProfileData("cached_one");

        assertFalse(first.skinValue().isEmpty());
        assertEquals(first, second);
        assertEquals(asked, service.requests.size());
    }

    @Test
    void slimModelIsDetectedFromTransparentArmPixelsOfPublicSkinsOnly() throws Exception {
        byte[] slim = skin(true, 0x0A0B0C, 64);
        // A 128x128 slim skin still reads as slim, since skin maps every 2x2 block of pixels onto
        // one cell of the 64x64 layout.
        assertEquals("slim", PlayerDollBlockEntity.resolvePreviewProfileData(service.addTexture(skin(true, 0x0A0B0C, 128))).customSkinModel());
        assertEquals("default", PlayerDollBlockEntity.resolvePreviewProfileData(service.addTexture(skin(false, 0x0A0B0C, 64))).customSkinModel());
        BufferedImage oneOpaque = ImageIO.read(new java.io.ByteArrayInputStream(slim));
        // Makes one pixel of the right arm's gap opaque (x 55, row 31); that single pixel is
        // enough for the skin to read as default.
        oneOpaque.setRGB(55, 31, 0xFF0A0B0C);
        assertEquals("default", PlayerDollBlockEntity.resolvePreviewProfileData(service.addTexture(png(oneOpaque))).customSkinModel());

        // A loopback URL is not a public host: not downloaded for detection, even with the setting on
        service.addNameMcSkin("00000000000000aa", slim);
        // The same NameMC path, but on the service's own loopback URL: it is not a public host, so
        // the model stays default and that path is never requested.
        String loopbackUrl = service.url() + "/s.namemc.com/i/00000000000000aa.png";
        assertEquals("default", PlayerDollBlockEntity.resolvePreviewProfileData(loopbackUrl).customSkinModel());
        assertFalse(service.requests.contains("s.namemc.com/i/00000000000000aa.png"));
    }

    @Test
    void onlyPngAnswersAreAccepted() throws Exception {
        byte[] png = skin(false, 0x335577, 64);
        // A PNG answer comes back byte for byte.
        assertArrayEquals(png, RemoteSkinFetchUtil.downloadBytes(service.addTexture(png), PNG));
        service.addProfile("Json_Answer", UUID.randomUUID(), png, false, null);
        // The profile API answers with JSON, so downloadBytes returns null even though the request
        // was made.
        assertNull(RemoteSkinFetchUtil.downloadBytes("https://api.mojang.com/users/profiles/minecraft/Json_Answer", PNG));
        assertTrue(service.requests.contains("api.mojang.com/users/profiles/minecraft/Json_Answer"));

        // A NameMC skin that is not there is asked again through the wsrv.nl image proxy
        assertNull(RemoteSkinFetchUtil.downloadBytes("https://s.namemc.com/i/00000000000000bb.png", PNG));
        // The missing NameMC URL is percent-encoded into the url query parameter of the proxy
        // request.
        assertTrue(service.requests.contains("wsrv.nl/?url=https%3A%2F%2Fs.namemc.com%2Fi%2F00000000000000bb.png"), service.requests.toString());
    }

    /** Places a player doll at x as a player does, sets its player ID as the setup screen does, and waits until the client's
     *  doll has it; a cached skin of the doll (file KEY.png) is removed first so that the client downloads it. */
    private static PlayerDollBlockEntity setPlayerId(int x, String playerId, String key) throws Exception {
        // Removing any cached skin and cape under this key forces the client to download them, so
        // the draws checked afterwards come from the service.
        if (key != null) Files.deleteIfExists(cacheDir().resolve("skins/" + key + ".png"));
        if (key != null) Files.deleteIfExists(cacheDir().resolve("capes/" + key + ".png"));
        class_2338 pos = new class_2338(x, 64, 0);
        // Stands the player 3.5 blocks along z from the cell and has the server use a doll item on
        // it, as a player's click would.
        host.player.method_5814(x + 0.5, 64.0, 3.5);
        host.player.method_6122(class_1268.field_5808, new class_1799(PlayerDollMod.DOLL_ITEM));
        host.player.field_13974.method_14262(host.player, host.world, host.player.method_5998(class_1268.field_5808), class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        host.tick();
        ClientPlayNetworking.send(new PlayerDollMod.DollPayload(pos, playerId));
        // Polls up to 250 times, about 5 seconds, until the client's block entity at pos shows the
        // new name; on timeout the loop simply ends and the caller's assertions fail.
        for (int i = 0; i < 250 && !(host.clientWorld.method_8321(pos) instanceof PlayerDollBlockEntity clientDoll
                && clientDoll.getProfile().getName().equals(playerId)); i++) {
            host.tick();
            Thread.sleep(20);
        }
        // Puts the player back at x 0.5 so later tests start from the same spot.
        host.player.method_5814(0.5, 64.0, 3.5);
        // Returns the server's block entity, not the client copy polled above.
        return (PlayerDollBlockEntity) host.world.method_8321(pos);
    }

    /** The client's drawing of the doll at x ("texture part WxHxD" lines), once it holds all the lines expected. */
    private static List<String> drawnUntil(int x, String... expected) throws Exception {
        List<String> drawn = List.of();
        for (int i = 0; i < 250; i++) {
            // Renders a frame and keeps the draws whose x translation lies within 1.5 of the cell
            // centre (x + 0.5), leaving out dolls 5 or more blocks away.
            drawn = host.client.render(0, 0).method_51450().draws.stream()
                    .filter(draw -> Math.abs(draw.pose().m30() - x - 0.5F) < 1.5F)
                    .map(draw -> draw.layer().texture() + " " + draw.what()).toList();
            // With no expected lines, as in the unknown-name test, the first frame already passes.
            if (drawn.containsAll(List.of(expected))) break;
            host.tick();
            Thread.sleep(20);
        }
        // On timeout, the last frame's lines become the failure message.
        assertTrue(drawn.containsAll(List.of(expected)), drawn.toString());
        return drawn;
    }

    private static Path cacheDir() {
        return host.client.field_1697.toPath().resolve("playerdollmod-cache");
    }

    /** A skin PNG of the given size in one opaque colour; with slim arms each arm and sleeve is 3 pixels wide, leaving
     *  transparent the columns a 4-pixel one would use (at 64x64 the right arm's x 54, 55 of rows 20-31). */
    private static byte[] skin(boolean slimArms, int rgb, int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean armGap = false;
                for (int[] arm : new int[][] {{40, 16}, {40, 32}, {32, 48}, {48, 48}}) {
                    // Scales each pixel back onto the 64x64 layout. The four pairs are the texture
                    // origins of the right arm, right sleeve, left arm and left sleeve.
                    int u = x * 64 / size - arm[0];
                    int v = y * 64 / size - arm[1];
                    // Inside a 16x16 arm area, the top four rows leave u 10..15 in the gap and the
                    // lower rows u 14..15. For the right arm at 64x64, that is x 50..55 of rows
                    // 16..19 and x 54, 55 of rows 20..31.
                    armGap |= v >= 0 && v < 16 && u >= (v < 4 ? 10 : 14) && u < 16;
                }
                // Gap pixels are set to 0, fully transparent, only for slim skins; every other
                // pixel is the colour at full alpha.
                image.setRGB(x, y, slimArms && armGap ? 0 : 0xFF000000 | rgb);
            }
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes into memory; these bytes are what the service serves, and what
        // onlyPngAnswersAreAccepted compares.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
