// Stand-in for Minecraft's ServerPlayerEntity (net.minecraft.server.network.ServerPlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3225 field_13974 = new class_3225(this);
    public class_3244 field_13987;
    public final List<class_2561> messages = new ArrayList<>();
    private final GameProfile profile;
    private int syncId;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.profile = profile;
    }

    /** Whether the player's permission level, from the server's operator list, is at least the level (0 when not listed). */
    public boolean method_5687(int level) {
        return method_5682().operators.getOrDefault(profile.getId(), 0) >= level;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        // The overlay flag is dropped here; Minecraft sends it so the text shows above the hotbar.
        messages.add(message);
    }

    /** Opens the factory's screen handler; the client's screen is opened from the handler type, as the game's packet does. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != field_7498) method_7346();
        syncId = syncId % 100 + 1;
        class_1703 handler = factory.createMenu(syncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        if (field_13987 != null && field_13987.client != null) {
            Object data = factory instanceof ExtendedScreenHandlerFactory extended ? extended.getScreenOpeningData(this) : null;
            field_13987.client.openHandledScreen((class_3917) handler.method_17358(), syncId, factory.method_5476(), data);
            field_13987.client.onInventory(handler);
        }
        return OptionalInt.of(syncId);
    }

    /** The player's tick: a screen handler it can no longer use is closed, and the client told. */
    public void method_5773() {
        if (field_7512.method_7597(this)) return;
        method_7346();
        field_13987.client.onCloseScreen();
    }
}
