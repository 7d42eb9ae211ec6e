/*
 * Chibi doll version of PlayerDollBlockEntity that only changes the default pose to a sitting one;
 * the second constructor lets callers pass a block entity type other than CHIBI_DOLL_ENTITY_TYPE.
 */
package com.qualaza.playerdollmod.block.entity;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.util.PlayerDollPose;

import net.minecraft.class_2338;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

/**
 * Block entity used by chibi dolls.
 */
public class ChibiDollBlockEntity extends PlayerDollBlockEntity {
    public ChibiDollBlockEntity(class_2338 pos, class_2680 state) {
        super(PlayerDollMod.CHIBI_DOLL_ENTITY_TYPE, pos, state);
    }

    public ChibiDollBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    /**
     * Supplies PlayerDollPose.createChibiSitting() as the starting pose instead of the superclass
     * default.
     */
    @Override
    protected PlayerDollPose createDefaultPose() {
        return PlayerDollPose.createChibiSitting();
    }
}
