// Stand-in for the game's start-up (the example host): boots the stand-in Minecraft with the mod loaded from
// fabric.mod.json, one server world, its client and one player, and shows a doll being placed and given a player ID.
package standin;

import com.mojang.authlib.GameProfile;
import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.StandInLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3965;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public final class ExampleHost {
    private static ExampleHost instance;

    public final MinecraftServer server;
    public final class_3218 world;
    public final class_3222 player;
    public final class_310 client;
    public final class_638 clientWorld;
    public final class_746 clientPlayer;

    private ExampleHost() {
        StandInLoader.runMain();
        client = new class_310(FabricLoader.getInstance().getGameDir().toFile());
        StandInLoader.runClient();

        server = new MinecraftServer();
        world = server.method_30002();
        clientWorld = new class_638(world);
        class_634 connection = new class_634(client, clientWorld);
        server.connect(connection);

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()), "Steve");
        player = new class_3222(server, world, profile);
        player.method_5814(0.5, 64.0, 3.5);
        player.method_36456(180.0F);
        world.method_8649(player);
        clientPlayer = new class_746(clientWorld, profile);
        clientPlayer.method_5814(0.5, 64.0, 3.5);
        clientPlayer.method_36456(180.0F);
        client.joinWorld(connection, clientPlayer);
        client.field_1761.connect(server, player);
        ClientPlayNetworking.connect(server, player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player, connection), null, server);
        server.tick();
    }

    /** Starts the host once; later calls return the same one. */
    public static synchronized ExampleHost boot() {
        if (instance == null) instance = new ExampleHost();
        return instance;
    }

    /** One game tick: the client, then the server. */
    public void tick() {
        // Both sides tick on this thread here; the game runs its integrated server on a thread of
        // its own.
        client.tick();
        server.tick();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1 && args[0].equals("--skins")) {
            // The stand-in skin web service, given the skins of a folder, and the mod's setting that points the skin hosts at it
            SkinWebService skins = new SkinWebService();
            skins.load(Path.of(args[1]));
            System.setProperty(SkinWebService.SETTING, skins.url());
            System.out.println("Skin web service at " + skins.url() + " (-D" + SkinWebService.SETTING + "), with the skins of " + args[1]);
            args = Arrays.copyOfRange(args, 2, args.length);
        }
        ExampleHost host = boot();
        System.out.println("Started the stand-in host with the mod from fabric.mod.json; config in " + FabricLoader.getInstance().getConfigDir());

        class_2338 pos = new class_2338(0, 64, 0);
        host.player.method_6122(class_1268.field_5808, new class_1799(PlayerDollMod.DOLL_ITEM));
        host.player.field_13974.method_14262(host.player, host.world, host.player.method_5998(class_1268.field_5808), class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        host.tick();
        System.out.println("Placed a doll: " + host.world.method_8320(pos) + ", above it " + host.world.method_8320(pos.method_10084()));

        String id = args.length > 0 ? args[0] : "Notch";
        ClientPlayNetworking.send(new PlayerDollMod.DollPayload(pos, id));
        PlayerDollBlockEntity doll = (PlayerDollBlockEntity) host.world.method_8321(pos);
        for (int i = 0; i < 100 && (doll.getProfile().getName().equals("T_alex")
                || host.clientWorld.method_8321(pos) instanceof PlayerDollBlockEntity clientDoll
                && !clientDoll.getProfile().getName().equals(id)); i++) {
            host.tick();
            Thread.sleep(50);
        }
        PlayerDollBlockEntity clientDoll = (PlayerDollBlockEntity) host.clientWorld.method_8321(pos);
        System.out.println("Set its player ID to " + doll.getProfile().getName() + ": UUID " + doll.getProfile().getId() + ", skin "
                + (doll.hasCustomSkin() ? doll.getCustomSkinUrl() : doll.getProfile().getProperties().get("textures").isEmpty()
                ? "none (offline)" : "from the textures property"));
        // The client downloads a looked-up skin in the background and draws the fallback until it is there
        String drawn = "";
        for (int i = 0; i < 60 && !drawn.contains("remote_skins/"); i++) {
            drawn = host.client.render(0, 0).method_51450().draws.stream()
                    .filter(draw -> draw.what().startsWith("head ") || draw.what().startsWith("right_arm "))
                    .map(draw -> draw.layer().texture() + " " + draw.what()).reduce("", (a, b) -> a + ", " + b);
            if (!clientDoll.hasCustomSkin() && clientDoll.getProfile().getProperties().get("textures").isEmpty()) break;
            host.tick();
            Thread.sleep(50);
        }
        System.out.println("The client draws it (the client's doll: " + clientDoll.getProfile().getName() + ")" + drawn);
        System.exit(0);
    }
}
