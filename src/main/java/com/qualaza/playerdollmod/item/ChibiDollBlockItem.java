package com.qualaza.playerdollmod.item;

import com.qualaza.playerdollmod.util.PlayerDollItemData;

import dev.emi.trinkets.api.SlotReference;
import dev.emi.trinkets.api.Trinket;
import dev.emi.trinkets.api.TrinketsApi;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_5151;

public class ChibiDollBlockItem extends PlayerDollBlockItem implements class_5151, Trinket {

    public ChibiDollBlockItem(class_2248 block, class_1792.class_1793 settings) {
        super(block, settings);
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
        return "head".equals(slot.inventory().getSlotType().getGroup())
            && "head".equals(slot.inventory().getSlotType().getName());
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {
        super.method_7851(stack, context, tooltip, type);
        String playerName = PlayerDollItemData.getDisplayPlayerName(stack);
        if (playerName.isBlank()) {
            return;
        }

        boolean idLineExists = false;
        for (int i = 1; i < tooltip.size(); i++) {
            if (playerName.equals(tooltip.get(i).getString())) {
                idLineExists = true;
                break;
            }
        }

        if (!idLineExists) {
            tooltip.add(1, class_2561.method_43470("§b" + playerName));
        }

        boolean glowing = PlayerDollItemData.isGlowing(stack);
        class_2561 glowText = class_2561.method_43471(glowing ? "playerdollmod.tooltip.glow.on" : "playerdollmod.tooltip.glow.off");
        tooltip.add(glowText);
    }
}
