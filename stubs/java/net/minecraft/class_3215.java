// Stand-in for Minecraft's ServerChunkManager (net.minecraft.server.world.ServerChunkManager): the positions to send to clients.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_3215 {
    private final Set<class_2338> pending = new LinkedHashSet<>();

    public void method_14128(class_2338 pos) {
        pending.add(pos);
    }

    /** Takes the positions marked since the last call. */
    public Set<class_2338> takePending() {
        Set<class_2338> taken = new LinkedHashSet<>(pending);
        pending.clear();
        return taken;
    }
}
