/*
 * Defines the chibi doll block: placing it creates a ChibiDollBlockEntity, its codec is built from
 * the settings constructor, and on the server it ticks with the same serverTick that the other
 * player dolls use.
 */
package com.qualaza.playerdollmod.block;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.ChibiDollBlockEntity;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

/**
 * A small doll with a big head; sits by default.
 */
public class ChibiDollBlock extends PlayerDollBlock {
    public static final MapCodec<ChibiDollBlock> CODEC = method_54094(ChibiDollBlock::new);

    public ChibiDollBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new ChibiDollBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // There is no ticker on the client (field_9236 true). On the server, method_31618 hands
        // back serverTick only when the requested type is CHIBI_DOLL_ENTITY_TYPE, so a block
        // entity of any other type at this block gets no ticker.
        return world.field_9236 ? null : method_31618(type, PlayerDollMod.CHIBI_DOLL_ENTITY_TYPE, PlayerDollBlockEntity::serverTick);
    }
}
