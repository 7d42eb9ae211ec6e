/*
 * Builds a PlayerDollScreen for a block position and hands it to the client instance from
 * class_310.method_1551 through method_1507.
 */
package com.qualaza.playerdollmod.client;

import com.qualaza.playerdollmod.client.gui.PlayerDollScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * 客户端 Screen 打开工具。
 *
 * 仅在客户端环境下加载。
 */
@Environment(EnvType.CLIENT)
public final class ClientScreenOpener {

    /**
     * Private so the class is never instantiated.
     */
    private ClientScreenOpener() {}

    public static void openPlayerDollScreen(class_2338 pos) {
        class_310.method_1551().method_1507(new PlayerDollScreen(pos));
    }
}
