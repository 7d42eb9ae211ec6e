/*
 * Defines the display doll block: it creates a DisplayDollBlockEntity, ticks it on the server with
 * the shared serverTick, and when used on the server opens a screen with that block entity as the
 * screen's factory.
 */
package com.qualaza.playerdollmod.block;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.DisplayDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

/**
 * A full-size doll that shows two chibi dolls: one at its side, one on its head.
 */
public class DisplayDollBlock extends PlayerDollBlock {
    public static final MapCodec<DisplayDollBlock> CODEC = method_54094(DisplayDollBlock::new);

    public DisplayDollBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new DisplayDollBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Same pattern as the chibi doll, but the server ticker is matched only to
        // DISPLAY_DOLL_ENTITY_TYPE.
        return world.field_9236 ? null : method_31618(type, PlayerDollMod.DISPLAY_DOLL_ENTITY_TYPE, PlayerDollBlockEntity::serverTick);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // The screen is opened only on the server, which drives the handler. If the block entity
        // is absent or of another type, nothing opens, yet the use still counts as handled below.
        if (!world.field_9236 && world.method_8321(pos) instanceof DisplayDollBlockEntity displayDoll) {
            player.method_17355(displayDoll);
        }
        // On the client, method_29236 gets true, which swings the hand; on the server it gets
        // false, which consumes the use without a swing.
        return class_1269.method_29236(world.field_9236);
    }
}
