// Stand-in for Minecraft's ClientPlayerEntity (net.minecraft.client.network.ClientPlayerEntity): messages it was shown.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

public class class_746 extends class_1657 {
    /** Chat messages, and the last action-bar (overlay) message. */
    public final List<class_2561> chat = new ArrayList<>();
    public class_2561 overlay;

    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) this.overlay = message; else chat.add(message);
    }
}
