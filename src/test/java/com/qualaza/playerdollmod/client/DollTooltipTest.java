/*
 * Checks the tooltip lines of doll items: the ID line with its colour code, the hint for setting
 * the ID, and the glow line. The creative inventory case puts the doll in the client player's
 * first slot and renders once to find where the item is drawn. It then renders again with the
 * mouse over the item and reads the tooltip lines the client recorded.
 */
package com.qualaza.playerdollmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_481;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;

class DollTooltipTest {
    /**
     * This hint follows the ID line on the player doll's tooltip; the chibi's tooltip has no such
     * line.
     */
    private static final String HINT = "Right-click the placed doll to set its player ID";

    @Test
    void tooltipShowsTheIdAndGlowAndTheCreativeInventoryShowsTheIdForTheGroup() {
        ExampleHost host = ClientDolls.host();
        class_1799 doll = ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
            // The stored name "ls:123" is shown as LittleSkin#123, with §b before it.
            nbt.method_10582("PlayerName", "ls:123");
            nbt.method_10556("Glowing", false);
        });
        assertEquals(List.of("Player Doll", "\u00a7bLittleSkin#123", HINT, "Glow: off"), strings(tooltip(doll)));
        // Hovered in the creative inventory (the player's first slot): every line drawn, the group's line replaced by the ID
        host.clientPlayer.method_31548().method_5447(0, doll);
        host.client.method_1507(new class_481(host.clientPlayer));
        List<String> creative;
        try {
            // The first render, with the mouse at 0,0, lists drawn items as lines starting "item"
            // followed by x, y and id. Adding 8 to x and y puts the mouse over the item for the
            // second render.
            String[] slot = host.client.render(0, 0).drawn.stream().filter(line -> line.startsWith("item ")).findFirst().orElseThrow().split(" ");
            // Splitting into at most four parts keeps the tooltip text after the third space
            // whole, spaces included.
            creative = host.client.render(Integer.parseInt(slot[1]) + 8, Integer.parseInt(slot[2]) + 8).drawn.stream()
                    .filter(line -> line.startsWith("tooltip ")).map(line -> line.split(" ", 4)[3]).toList();
        } finally {
            // Closes the screen and empties the slot even if the render fails, so later tests find
            // no screen and no stack.
            host.client.method_1507(null);
            host.clientPlayer.method_31548().method_5447(0, class_1799.field_8037);
        }
        // The creative list has the ID once more without colour, right after the name, in the
        // place the comment above gives to the group's line.
        assertEquals(List.of("Player Doll", "LittleSkin#123", "\u00a7bLittleSkin#123", HINT, "Glow: off"), creative);
    }

    @Test
    void aDollWithoutIdHasNoIdLineAndAChibiShowsItsIdAndGlowOnce() {
        ClientDolls.host();
        assertEquals(List.of("Player Doll", HINT), strings(tooltip(new class_1799(PlayerDollMod.DOLL_ITEM))));
        // The chibi's own item adds no second ID or glow line
        class_1799 chibi = new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM);
        // The "tid:" prefix is shown as LittleSkin too. Glow reads on because nothing set it here.
        PlayerDollItemData.setPlayerName(chibi, "tid:77");
        assertEquals(List.of("Chibi Doll", "\u00a7bLittleSkin#77", "Glow: on"), strings(tooltip(chibi)));
    }

    private static List<class_2561> tooltip(class_1799 stack) {
        // Builds the lines the game would build for this stack, with the client player as the
        // viewer.
        return stack.method_7950(class_1792.class_9635.field_51353, ClientDolls.host().clientPlayer, class_1836.field_41070);
    }

    private static List<String> strings(List<class_2561> lines) {
        return lines.stream().map(class_2561::getString).toList();
    }
}
