// Stand-in for Fabric API's ClientPlayNetworking: a payload is encoded with its registered codec, decoded on the server
// side and handed to the server's receiver on the server's tick.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

public final class ClientPlayNetworking {
    private static MinecraftServer server;
    private static class_3222 serverPlayer;

    private ClientPlayNetworking() {}

    /** Connects the client to the server, as the given player. */
    public static void connect(MinecraftServer server, class_3222 serverPlayer) {
        ClientPlayNetworking.server = server;
        ClientPlayNetworking.serverPlayer = serverPlayer;
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_8710.class_9154<class_8710> id = (class_8710.class_9154<class_8710>) payload.method_56479();
        class_9139<? super class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id.id() + " is not registered");
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        buf.flip();
        class_8710 received = codec.decode(buf);
        ServerPlayNetworking.PlayPayloadHandler<class_8710> receiver = ServerPlayNetworking.receiver(id);
        if (receiver != null) {
            server.execute(() -> receiver.receive(received, new ServerPlayNetworking.Context(server, serverPlayer)));
        }
    }
}
