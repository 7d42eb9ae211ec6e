/*
 * Block item for a doll that can also be worn as a Trinkets accessory. The constructor registers
 * the item as its own trinket handler, canEquip limits which trinket slots accept it, and the use
 * action hands off to the inherited method_48576.
 */
package com.qualaza.playerdollmod.item;

import dev.emi.trinkets.api.SlotReference;
import dev.emi.trinkets.api.Trinket;
import dev.emi.trinkets.api.TrinketsApi;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_5151;

public class ChibiDollBlockItem extends PlayerDollBlockItem implements class_5151, Trinket {

    public ChibiDollBlockItem(class_2248 block, class_1792.class_1793 settings) {
        super(block, settings);
        // Registration happens once per constructed instance, with the item serving as its own
        // trinket behaviour.
        TrinketsApi.registerTrinket(this, this);
    }

    @Override
    public class_1304 method_7685() {
        return class_1304.field_6169;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return method_48576(this, world, user, hand);
    }

    @Override
    public boolean canEquip(class_1799 stack, SlotReference slot, class_1309 entity) {
        // Both the slot group and the slot name must equal "head", so a head-named slot in another
        // group is rejected.
        return "head".equals(slot.inventory().getSlotType().getGroup())
            && "head".equals(slot.inventory().getSlotType().getName());
    }
}
