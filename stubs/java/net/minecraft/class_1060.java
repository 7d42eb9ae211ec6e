// Stand-in for Minecraft's TextureManager (net.minecraft.client.texture.TextureManager): textures by id; an unknown id
// is loaded from the assets, as the game's resource textures are.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public class_1044 method_4619(class_2960 id) {
        // Nothing is read from the assets here, unlike the game.
        return textures.computeIfAbsent(id, class_1049::new);
    }

    /** Whether a texture was registered under the id (not just looked up). */
    public boolean isRegistered(class_2960 id) {
        return textures.containsKey(id) && !(textures.get(id) instanceof class_1049);
    }
}
