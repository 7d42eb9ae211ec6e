/*
 * Checks how doll block entities are drawn by a running client host. Dolls are placed, and the
 * draws the client records are filtered by render layer name and by part name to see which skin
 * and cape textures, part poses and name tag text were used. Remote skins and capes are put in the
 * download cache first, and the tests tick the host until the texture manager has registered them
 * before asserting. Other tests call the renderer's skin resolution directly, show the cape only
 * while the doll shows it, reread a changed cached skin on a resource reload, and translate name
 * tag colour codes.
 */
package com.qualaza.playerdollmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_1068;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_4597;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;

class DollRenderTest {
    /**
     * The slim default texture: the default doll's name and unreadable embedded data both resolve
     * to it.
     */
    private static final class_2960 ALEX = class_2960.method_60655("playerdollmod", "textures/entity/alex.png");

    @Test
    void dollsInTheClientWorldAreDrawnWithTheirSkinPoseCapeAndNameTag() throws Exception {
        ExampleHost host = ClientDolls.host();
        class_1060 textures = host.client.method_1531();
        // nameUUIDFromBytes gives the same UUID on every run, so the cache key built from it and
        // the URL is stable and the texture ids built below match what the renderer registers.
        UUID owner = UUID.nameUUIDFromBytes("DollRenderTest".getBytes());
        // Both files are cached under this owner and these URLs, which the texture ids below are
        // built from through cacheKey.
        ClientDolls.cache("skins", owner, "http://localhost/test/skin.png", ClientDolls.skinPng(0x884422));
        ClientDolls.cache("capes", owner, "http://localhost/test/cape.png", ClientDolls.skinPng(0x222288));
        // The dolls stand four blocks apart so drawsAt can pick out each doll's draws by its
        // position.
        class_2338 playerPos = new class_2338(300, 64, 0);
        class_2338 chibiPos = new class_2338(304, 64, 0);
        class_2338 displayPos = new class_2338(308, 64, 0);
        // The player doll has a name, the owner UUID, a textures value naming both URLs, a name
        // tag with & codes, its own visibility values with the cape on, and a "hy" pose value of
        // 0.5 that is checked below as a head turn about Y.
        ClientDolls.place(playerPos, ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
            nbt.method_10582("PlayerName", "Tester");
            nbt.method_25927("PlayerUUID", owner);
            nbt.method_10582("SkinValue", ClientDolls.textures("http://localhost/test/skin.png", "http://localhost/test/cape.png"));
            nbt.method_10582("NameTag", "&aHi &lthere");
            nbt.method_10556("OverrideVisible", true);
            nbt.method_10556("CapeVisible", true);
            class_2487 pose = new class_2487();
            pose.method_10548("hy", 0.5F);
            nbt.method_10566("PoseData", pose);
        }));
        // This chibi carries raw PNG bytes as CustomSkinData instead of a URL, so it is drawn with
        // an embedded skin texture.
        ClientDolls.place(chibiPos, ClientDolls.item(PlayerDollMod.CHIBI_DOLL_ITEM, "chibi_doll_be",
                nbt -> nbt.method_10570("CustomSkinData", ClientDolls.skinPng(0x3366CC))));
        ClientDolls.place(displayPos, new class_1799(PlayerDollMod.DISPLAY_DOLL_ITEM));
        // The display doll has no skin data of its own; chibis with different embedded skins go
        // into its side and head slots, so drawing it must yield three distinct textures.
        DisplayDollBlockEntity display = (DisplayDollBlockEntity) host.world.method_8321(displayPos);
        display.setDisplayStack(DisplayDollBlockEntity.SIDE_SLOT, ClientDolls.item(PlayerDollMod.CHIBI_DOLL_ITEM, "chibi_doll_be",
                nbt -> nbt.method_10570("CustomSkinData", ClientDolls.skinPng(0x11AA11))));
        display.setDisplayStack(DisplayDollBlockEntity.HEAD_SLOT, ClientDolls.item(PlayerDollMod.CHIBI_DOLL_ITEM, "chibi_doll_be",
                nbt -> nbt.method_10570("CustomSkinData", ClientDolls.skinPng(0xAA1111))));
        host.tick();

        // The expected ids: a remote skin or cape is registered under remote_skins/ or
        // remote_capes/ followed by the cache key of owner and URL.
        class_2960 skin = class_2960.method_60655("playerdollmod", "remote_skins/" + ClientDolls.cacheKey(owner, "http://localhost/test/skin.png"));
        class_2960 cape = class_2960.method_60655("playerdollmod", "remote_capes/" + ClientDolls.cacheKey(owner, "http://localhost/test/cape.png"));
        // The client player stands next to the dolls for the draws; the finally block puts it back
        // at its usual spot so later tests start from the same place.
        host.clientPlayer.method_5814(302.5, 64.0, 4.5);
        try {
            // The cached skin and cape are read off the client thread and registered on a later client tick
            ClientDolls.drawsAt(playerPos);
            // Polls for at most 200 rounds of a 10 ms sleep and a tick, about two seconds. If the
            // ids never register, the loop just ends and the asserts below fail.
            for (int i = 0; i < 200 && !(textures.isRegistered(skin) && textures.isRegistered(cape)); i++) {
                Thread.sleep(10);
                host.tick();
            }
            List<class_4597.Draw> drawn = ClientDolls.drawsAt(playerPos);
            // The skin is drawn in the entity_translucent layer and the cape in entity_solid, so
            // each layer must hold exactly one texture id.
            assertEquals(Set.of(skin), texturesOf(drawn, "entity_translucent"));
            assertEquals(Set.of(cape), texturesOf(drawn, "entity_solid"));
            assertTrue(part(drawn, "cloak").isPresent());
            // Inverting the body's pose and multiplying by the head's gives the head's transform
            // in the body's frame. With "hy" at 0.5 it must equal a pure 0.5 radian Y rotation, to
            // within 1e-4.
            Matrix4f headInBody = new Matrix4f(part(drawn, "body").orElseThrow()).invert().mul(part(drawn, "head").orElseThrow());
            assertTrue(headInBody.equals(new Matrix4f().rotationY(0.5F), 1.0E-4F), headInBody::toString);
            // Each & code becomes a § code. The tag text is drawn twice in text_ layers, and both
            // copies must match.
            assertEquals(List.of("\u00a7aHi \u00a7lthere", "\u00a7aHi \u00a7lthere"),
                    drawn.stream().filter(d -> d.layer().name().startsWith("text_")).map(class_4597.Draw::what).toList());
        } finally {
            host.clientPlayer.method_5814(0.5, 64.0, 3.5);
        }

        // The chibi's embedded skin gets an id under embedded_skins/. The colour 0x3366CC given to
        // skinPng reads back at pixel (8, 8) as 0xFFCC6633: its bytes reversed, with full alpha.
        Set<class_2960> chibiSkin = texturesOf(ClientDolls.drawsAt(chibiPos), "entity_translucent");
        class_2960 embedded = chibiSkin.iterator().next();
        assertEquals(1, chibiSkin.size());
        assertTrue(embedded.method_12832().startsWith("embedded_skins/"));
        assertEquals(0xFFCC6633, ((class_1043) textures.method_4619(embedded)).method_4525().method_4315(8, 8));

        // The display doll in the default skin, with the two chibis in their own skins beside it and on its head
        Set<class_2960> displaySkins = texturesOf(ClientDolls.drawsAt(displayPos), "entity_translucent");
        // ALEX is the display doll's own skin, and the two embedded ids are the chibis'. A size of
        // 3 also shows that the two chibi skins did not share an id.
        assertEquals(3, displaySkins.size(), displaySkins::toString);
        assertTrue(displaySkins.contains(ALEX));
        assertEquals(2, displaySkins.stream().filter(t -> t.method_12832().startsWith("embedded_skins/")).count());
    }

    @Test
    void skinFallsBackFromEmbeddedToDefaultAlexToTheProfilesDefaultSkin() {
        ClientDolls.host();
        byte[] png = ClientDolls.skinPng(0x445566);
        // The name T_alex marks the default doll, matched in any case, as the t_ALEX profile below
        // shows. A random UUID shows that the name decides, not the UUID.
        GameProfile alex = new GameProfile(UUID.randomUUID(), "T_alex");
        // This UUID comes from the offline-player name string. It is compared with
        // class_1068.method_52854 for the same profile rather than with a fixed texture.
        GameProfile steve = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Somebody".getBytes()), "Somebody");
        // Embedded skin data wins over every name; unreadable data is skipped
        assertTrue(PlayerDollRenderer.resolveSkin(alex, "", false, png).texture().method_12832().startsWith("embedded_skins/"));
        assertEquals(ALEX, PlayerDollRenderer.resolveSkin(alex, "", false, new byte[] {1, 2, 3}).texture());
        // The default doll (any case) is the slim Alex texture, even with a skin URL left behind
        PlayerDollRenderer.ResolvedSkin defaultDoll = PlayerDollRenderer.resolveSkin(new GameProfile(UUID.randomUUID(), "t_ALEX"),
                "http://localhost/test/other.png", false);
        assertEquals(ALEX, defaultDoll.texture());
        assertTrue(defaultDoll.slimModel());
        // A profile without textures falls back to the game's default skin for its UUID
        PlayerDollRenderer.ResolvedSkin fallback = PlayerDollRenderer.resolveSkin(steve, "", false, null);
        assertEquals(class_1068.method_52854(steve).comp_1626(), fallback.texture());
        assertNull(fallback.capeTexture());
    }

    @Test
    void capeIsDrawnOnlyWhileTheDollShowsIt() throws Exception {
        ExampleHost host = ClientDolls.host();
        // A distinct owner UUID and distinct URLs keep this test's cache entries and texture ids
        // apart from the first test's.
        UUID owner = UUID.nameUUIDFromBytes("DollRenderTest.cape".getBytes());
        ClientDolls.cache("skins", owner, "http://localhost/test/skin2.png", ClientDolls.skinPng(0x884422));
        ClientDolls.cache("capes", owner, "http://localhost/test/cape2.png", ClientDolls.skinPng(0x222288));
        class_2338 pos = new class_2338(312, 64, 0);
        ClientDolls.place(pos, ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
            nbt.method_25927("PlayerUUID", owner);
            nbt.method_10582("PlayerName", "Caped");
            nbt.method_10582("SkinValue", ClientDolls.textures("http://localhost/test/skin2.png", "http://localhost/test/cape2.png"));
            nbt.method_10556("OverrideVisible", true);
            // With OverrideVisible true, the doll's own CapeVisible value of false hides the cape.
            nbt.method_10556("CapeVisible", false);
        }));
        class_2960 cape = class_2960.method_60655("playerdollmod", "remote_capes/" + ClientDolls.cacheKey(owner, "http://localhost/test/cape2.png"));
        // This draw starts the loads. The loop waits for the cape id, so the missing cloak below
        // comes from visibility and not from a texture still loading.
        ClientDolls.drawsAt(pos);
        for (int i = 0; i < 200 && !host.client.method_1531().isRegistered(cape); i++) {
            Thread.sleep(10);
            host.tick();
        }
        assertFalse(part(ClientDolls.drawsAt(pos), "cloak").isPresent());
        ((PlayerDollBlockEntity) host.world.method_8321(pos)).applyVisibleOverride(true, false, true);
        host.tick();
        assertTrue(part(ClientDolls.drawsAt(pos), "cloak").isPresent());
    }

    @Test
    void aResourceReloadReadsTheSkinsAgain() throws Exception {
        ExampleHost host = ClientDolls.host();
        UUID owner = UUID.nameUUIDFromBytes("DollRenderTest.reload".getBytes());
        String url = "http://localhost/test/reload.png";
        ClientDolls.cache("skins", owner, url, ClientDolls.skinPng(0x112233));
        class_2338 pos = new class_2338(316, 64, 0);
        ClientDolls.place(pos, ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
            nbt.method_25927("PlayerUUID", owner);
            nbt.method_10582("PlayerName", "Reloaded");
            // The skin is named by CustomSkinUrl rather than a textures value, and it is still
            // read from the skins cache under this owner and URL.
            nbt.method_10582("CustomSkinUrl", url);
        }));
        class_2960 skin = class_2960.method_60655("playerdollmod", "remote_skins/" + ClientDolls.cacheKey(owner, url));
        // The colour 0x112233 written to the cache reads back as 0xFF332211, with its bytes
        // reversed and full alpha.
        assertEquals(0xFF332211, ClientDolls.skinPixel(pos, skin, 0xFF332211));
        // The skin file changes (as another download leaves it); F3+T reloads the resources
        ClientDolls.cache("skins", owner, url, ClientDolls.skinPng(0x445566));
        // After this reload, the same id must give the new file's colour, 0x445566 read as
        // 0xFF665544, so the texture loaded before the reload is not kept.
        host.client.method_1521();
        assertEquals(0xFF665544, ClientDolls.skinPixel(pos, skin, 0xFF665544));
    }

    @Test
    void nameTagColourCodesBecomeFormattingCodes() {
        // An & followed by a code letter becomes § with the same letter, and the letter's case is
        // kept, including &r.
        assertEquals("\u00a7aGreen \u00a7lBold\u00a7r", PlayerDollItemData.translateNameTagColorCodes("&aGreen &lBold&r"));
        assertEquals("\u00a7FUpper \u00a7KMagic", PlayerDollItemData.translateNameTagColorCodes("&FUpper &KMagic"));
        // Only a formatting code after & is translated; a lone or trailing & stays
        assertEquals("Tom & Jerry &z &", PlayerDollItemData.translateNameTagColorCodes("Tom & Jerry &z &"));
        // In "&&a" the first & is followed by another & rather than a code, so it stays, and the
        // second & turns "&a" into §a.
        assertEquals("&\u00a7a", PlayerDollItemData.translateNameTagColorCodes("&&a"));
    }

    /**
     * Collects the distinct texture ids of draws whose layer name equals the given one, so a layer
     * used by many parts still yields one id per texture.
     */
    private static Set<class_2960> texturesOf(List<class_4597.Draw> draws, String layer) {
        return draws.stream().filter(d -> d.layer().name().equals(layer)).map(d -> d.layer().texture()).collect(Collectors.toSet());
    }

    /**
     * Returns the pose of the first draw whose description starts with the part name and a space,
     * so a name does not match a longer name that begins with it. The result is empty if the part
     * was not drawn.
     */
    private static Optional<Matrix4f> part(List<class_4597.Draw> draws, String name) {
        return draws.stream().filter(d -> d.what().startsWith(name + " ")).map(class_4597.Draw::pose).findFirst();
    }
}
