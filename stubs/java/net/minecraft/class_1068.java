// Stand-in for Minecraft's DefaultSkinHelper (net.minecraft.client.util.DefaultSkinHelper): one of the game's
// default skins, chosen from the profile's UUID as the game does.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public final class class_1068 {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private class_1068() {}

    public static class_8685 method_52854(GameProfile profile) {
        int index = Math.floorMod(profile.getId().hashCode(), NAMES.length * 2);
        boolean slim = index < NAMES.length;
        class_2960 texture = class_2960.method_60655("minecraft",
                "textures/entity/player/" + (slim ? "slim/" : "wide/") + NAMES[index % NAMES.length] + ".png");
        return new class_8685(texture, null, slim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123);
    }
}
