/*
 * Rewrites the tooltip list returned by the injected screen method for doll stacks, putting the
 * doll's display player name in place of one colored line. The hook runs at RETURN and reads the
 * finished list. It edits a copy of that list and replaces the first line after index 0 whose
 * style color equals either of two formatting colors. If the name is blank, either color is
 * missing, or no line matches, the original return value stays as it was.
 */
package com.qualaza.playerdollmod.mixin.client;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_481.class)
public abstract class CreativeInventoryScreenMixin {
    @Inject(method = "method_51454", at = @At("RETURN"), cancellable = true)
    private void playerdollmod$replaceGroupTooltip(class_1799 stack, CallbackInfoReturnable<List<class_2561>> cir) {
        // Any stack that is not the doll item keeps its tooltip unchanged.
        if (!stack.method_31574(PlayerDollMod.DOLL_ITEM)) {
            return;
        }

        String playerId = PlayerDollItemData.getDisplayPlayerName(stack);

        // A doll with no stored display name has nothing to show, so the default tooltip stays.
        if (playerId.isBlank()) {
            return;
        }

        Integer lightBlue = class_124.field_1075.method_532();
        Integer blue = class_124.field_1078.method_532();

        // These colors are boxed Integers, and the int comparison below unboxes them, so a null
        // here would throw a NullPointerException.
        if (lightBlue == null || blue == null) {
            return;
        }

        // Edits go into a new ArrayList, so the returned list itself is never modified, and set()
        // below works even if that list rejects changes.
        List<class_2561> tooltip = new ArrayList<>(cir.getReturnValue());

        // Replace the first blue or aqua line after the item name with the player name
        for (int i = 1; i < tooltip.size(); i++) {
            class_2561 line = tooltip.get(i);

            // Lines without a color are skipped, because method_27716 would otherwise be called on
            // null.
            if (line.method_10866().method_10973() == null) {
                continue;
            }

            int color = line.method_10866().method_10973().method_27716();
            if (color == blue || color == lightBlue) {
                // The new line always uses the lightBlue constant, whichever color matched, and
                // only the first match is replaced before returning.
                tooltip.set(i, class_2561.method_43470(playerId).method_27692(class_124.field_1075));
                cir.setReturnValue(tooltip);
                return;
            }
        }
    }
}
