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
    private static final String HINT = "Right-click the placed doll to set its player ID";

    @Test
    void tooltipShowsTheIdAndGlowAndTheCreativeInventoryShowsTheIdForTheGroup() {
        ExampleHost host = ClientDolls.host();
        class_1799 doll = ClientDolls.item(PlayerDollMod.DOLL_ITEM, "player_doll_be", nbt -> {
            nbt.method_10582("PlayerName", "ls:123");
            nbt.method_10556("Glowing", false);
        });
        assertEquals(List.of("Player Doll", "\u00a7bLittleSkin#123", HINT, "Glow: off"), strings(tooltip(doll)));
        class_481 inventory = new class_481(host.clientPlayer);
        host.client.method_1507(inventory);
        List<class_2561> creative;
        try {
            creative = inventory.tooltipOf(doll);
        } finally {
            host.client.method_1507(null);
        }
        assertEquals(List.of("Player Doll", "LittleSkin#123", "\u00a7bLittleSkin#123", HINT, "Glow: off"), strings(creative));
        assertEquals(0x55FFFF, creative.get(1).method_10866().method_10973().method_27716());
    }

    @Test
    void aDollWithoutIdHasNoIdLineAndAChibiShowsItsIdAndGlowOnce() {
        ClientDolls.host();
        assertEquals(List.of("Player Doll", HINT), strings(tooltip(new class_1799(PlayerDollMod.DOLL_ITEM))));
        // The chibi's own item adds no second ID or glow line
        class_1799 chibi = new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM);
        PlayerDollItemData.setPlayerName(chibi, "tid:77");
        assertEquals(List.of("Chibi Doll", "\u00a7bLittleSkin#77", "Glow: on"), strings(tooltip(chibi)));
    }

    private static List<class_2561> tooltip(class_1799 stack) {
        return stack.method_7950(class_1792.class_9635.field_51353, ClientDolls.host().clientPlayer, class_1836.field_41070);
    }

    private static List<String> strings(List<class_2561> lines) {
        return lines.stream().map(class_2561::getString).toList();
    }
}
