package com.qualaza.playerdollmod.client;

import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.class_1043;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3965;
import net.minecraft.class_4597;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import org.joml.Vector3f;
import standin.ExampleHost;

/** Places dolls from items carrying block entity data, as a player does, and reads what the client draws. */
public final class ClientDolls {
    private ClientDolls() {
    }

    static ExampleHost host() {
        return ExampleHost.boot();
    }

    /** A doll item whose block entity data is filled by {@code data}. */
    public static class_1799 item(class_1792 item, String blockEntityType, Consumer<class_2487> data) {
        class_2487 nbt = new class_2487();
        data.accept(nbt);
        // Written after the caller's data, so the id always names this block entity type even if
        // the consumer set one.
        nbt.method_10582("id", "playerdollmod:" + blockEntityType);
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49611, class_9279.method_57456(nbt));
        return stack;
    }

    /** The player uses the item on {@code pos}; after a tick, the doll as the client world has it. */
    public static PlayerDollBlockEntity place(class_2338 pos, class_1799 stack) {
        ExampleHost host = host();
        // The stack goes in the main hand first, because the use call below is made for that hand.
        host.player.method_6122(class_1268.field_5808, stack);
        host.player.field_13974.method_14262(host.player, host.world, stack, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        // The block entity reaches the client world only after a tick; before that this lookup
        // would not find the doll.
        host.tick();
        return (PlayerDollBlockEntity) host.clientWorld.method_8321(pos);
    }

    /** What one frame draws within a block of the doll at {@code pos} (its model parts and name tag). */
    static List<class_4597.Draw> drawsAt(class_2338 pos) {
        // Keeps draws within 1.5 blocks of the cell centre on x and z, with y not checked. For pos
        // x=328 that is x 327 to 330. Dolls placed less than 3 blocks apart would be mixed.
        return host().client.render(0, 0).method_51450().draws.stream().filter(draw -> {
            Vector3f at = draw.pose().getTranslation(new Vector3f());
            return Math.abs(at.x - pos.method_10263() - 0.5F) < 1.5F && Math.abs(at.z - pos.method_10260() - 0.5F) < 1.5F;
        }).toList();
    }

    /** A 64x64 skin PNG of one colour. */
    static byte[] skinPng(int rgb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            // Alpha is forced to full, so callers pass plain RGB: 0x3366CC becomes 0xFF3366CC.
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0xFF000000 | rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            // The stream is in memory, so this is wrapped to spare callers a checked exception.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A profile's textures property value naming a skin and a cape URL, as the session server gives it. */
    static String textures(String skinUrl, String capeUrl) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + skinUrl + "\"},\"CAPE\":{\"url\":\"" + capeUrl + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The name the client gives the texture (and cache file) of a skin or cape URL of an owner's profile. */
    public static String cacheKey(UUID owner, String url) {
        // A name-based UUID of "owner|url" with the dashes removed, giving 32 hex digits. The same
        // owner and URL always give the same key.
        return UUID.nameUUIDFromBytes((owner + "|" + url).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** Puts a skin (or cape) PNG in the client's skin cache for a doll's UUID and the URL, as an earlier download left it. */
    static void cache(String kind, UUID owner, String url, byte[] png) throws IOException {
        // The layout is field_1697/playerdollmod-cache/<kind>/<key>.png.
        Path file = host().client.field_1697.toPath().resolve("playerdollmod-cache").resolve(kind).resolve(cacheKey(owner, url) + ".png");
        Files.createDirectories(file.getParent());
        Files.write(file, png);
    }

    /** A pixel of the skin texture once the doll at pos is drawn in it with that pixel (it loads off the client thread). */
    public static int skinPixel(class_2338 pos, class_2960 skin, int expected) throws InterruptedException {
        int pixel = 0;
        // Up to 200 rounds of a tick and 10 ms. It stops early once the pixel matches and
        // otherwise returns the last value read (0 if the doll never drew with that texture), so
        // the caller's assert shows the difference.
        for (int i = 0; i < 200 && pixel != expected; i++) {
            host().tick();
            Thread.sleep(10);
            if (drawsAt(pos).stream().anyMatch(draw -> skin.equals(draw.layer().texture()))) {
                // Only pixel (8, 8) is read, and only once a draw near pos uses this texture.
                pixel = ((class_1043) host().client.method_1531().method_4619(skin)).method_4525().method_4315(8, 8);
            }
        }
        return pixel;
    }
}
