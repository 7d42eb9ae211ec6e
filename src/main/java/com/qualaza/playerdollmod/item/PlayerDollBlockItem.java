/*
 * Block item for the doll blocks that redirects clicks on a doll's hitbox block and adds doll
 * details to the tooltip. A click on a hitbox block becomes a placement at that block's own
 * position, as if its top face was hit; any other click uses the normal block item placement. The
 * tooltip gets a line per doll type, the stored player name under the item name, and a glow state
 * line.
 */
package com.qualaza.playerdollmod.item;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.PlayerDollHitboxBlock;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3965;

public class PlayerDollBlockItem extends class_1747 {
    public PlayerDollBlockItem(class_2248 block, class_1792.class_1793 settings) {
        super(block, settings);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 world = context.method_8045();
        class_2338 hitPos = context.method_8037();
        class_2680 hitState = world.method_8320(hitPos);
        // Only a click on a doll hitbox is redirected; everything else takes the inherited
        // placement path.
        if (!PlayerDollHitboxBlock.isDollHitbox(hitState)) {
            return super.method_7884(context);
        }

        // Place the doll as if its own block position was clicked from above
        class_3965 redirectedHit = new class_3965(
            class_243.method_24953(hitPos),
            class_2350.field_11036,
            hitPos,
            false
        );
        // A new placement context keeps the original player, hand and stack but carries the
        // redirected hit. The placement checks therefore run against the hitbox position rather
        // than the face that was clicked.
        return method_7712(new class_1750(
            world,
            context.method_8036(),
            context.method_20287(),
            context.method_8041(),
            redirectedHit
        ));
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {
        super.method_7851(stack, context, tooltip, type);

        if (stack.method_31574(PlayerDollMod.DOLL_ITEM)) {
            tooltip.add(class_2561.method_43471("item.playerdollmod.player_doll.tooltip").method_27692(class_124.field_1080));
        } else if (stack.method_31574(PlayerDollMod.DISPLAY_DOLL_ITEM)) {
            tooltip.add(class_2561.method_43471("item.playerdollmod.display_doll.tooltip").method_27692(class_124.field_1080));
        }

        // A blank name ends the tooltip here, so unnamed dolls show neither the name line nor the
        // glow line.
        String playerName = PlayerDollItemData.getDisplayPlayerName(stack);
        if (playerName.isBlank()) {
            return;
        }

        boolean idLineExists = false;
        // Index 0 holds the item name and is skipped. If any later line already reads exactly the
        // player name, the name is not added a second time.
        for (int i = 1; i < tooltip.size(); i++) {
            if (playerName.equals(tooltip.get(i).getString())) {
                idLineExists = true;
                break;
            }
        }

        if (!idLineExists) {
            // Inserted at index 1 so the name sits right under the item name, coloured aqua by the
            // section-sign code.
            tooltip.add(1, class_2561.method_43470("§b" + playerName));
        }

        boolean glowing = PlayerDollItemData.isGlowing(stack);
        tooltip.add(class_2561.method_43471(glowing ? "playerdollmod.tooltip.glow.on" : "playerdollmod.tooltip.glow.off"));
    }
}
