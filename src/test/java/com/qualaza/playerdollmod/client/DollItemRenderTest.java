/*
 * Renders doll items through the GUI context and the item renderer into recording consumers, then
 * checks the labelled model parts that come out. The first group checks that each doll type draws
 * 12 parts in its own skin source. The second checks that a chibi without pose data is drawn
 * seated. The third checks hand placement and the frame view before and after the back-view flag
 * is toggled.
 */
package com.qualaza.playerdollmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.util.PlayerDollItemData;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_811;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;

class DollItemRenderTest {
    @Test
    void dollItemsAreDrawnAsDollsInTheGuiInTheHandAndInAFrame() {
        ExampleHost host = ClientDolls.host();
        class_1799 chibi = ClientDolls.item(PlayerDollMod.CHIBI_DOLL_ITEM, "chibi_doll_be",
                nbt -> nbt.method_10570("CustomSkinData", ClientDolls.skinPng(0x3366CC)));
        class_1799 display = new class_1799(PlayerDollMod.DISPLAY_DOLL_ITEM);
        PlayerDollItemData.setPlayerName(display, "Somebody");
        // The GUI context records into a fresh consumer, so the list read below holds only these
        // three items.
        class_332 gui = new class_332(host.client, new class_4597.class_4598());
        for (class_1799 stack : List.of(new class_1799(PlayerDollMod.DOLL_ITEM), chibi, display)) {
            // All three are drawn at the same spot, and their draws build up in one list.
            gui.method_51427(stack, 8, 8);
        }
        // Each doll is its 12 model parts in its own skin: the default Alex, the embedded skin, the named player's default skin
        List<class_4597.Draw> drawn = gui.method_51450().draws;
        // Three dolls at 12 parts each gives 36 draws.
        assertEquals(36, drawn.size());
        Set<String> skins = drawn.stream().map(d -> d.layer().texture().toString()).collect(Collectors.toSet());
        assertEquals(3, skins.size(), skins::toString);
        assertTrue(skins.contains("playerdollmod:textures/entity/alex.png"));
        assertTrue(skins.stream().anyMatch(s -> s.startsWith("playerdollmod:embedded_skins/")));
        assertTrue(skins.stream().anyMatch(s -> s.startsWith("minecraft:textures/entity/player/")));
        // The chibi's data has no PoseData: it sits, as a placed chibi does, its legs at right angles to its body
        List<class_4597.Draw> chibiParts = drawn.stream().filter(d -> d.layer().texture().toString().startsWith("playerdollmod:embedded_skins/")).toList();
        // A dot product near zero means the leg's up axis is perpendicular to the body's, which is
        // the seated pose.
        assertEquals(0.0F, axisY(chibiParts, "left_leg").dot(axisY(chibiParts, "body")), 0.01F);

        // In the hand the doll sits towards that hand's side
        class_1799 doll = new class_1799(PlayerDollMod.DOLL_ITEM);
        // The two display modes give x positions mirrored about 0.5 (0.64 and 0.36, each 0.14 off
        // centre), while y and z stay the same.
        assertEquals(new Vector3f(0.64F, 0.60F, 0.35F).toString(), at(draw(doll, class_811.field_4322), "head").toString());
        assertEquals(new Vector3f(0.36F, 0.60F, 0.35F).toString(), at(draw(doll, class_811.field_4321), "head").toString());

        // In a frame it faces out, or shows its back once ShowBackInFrame is set: the left arm swaps sides
        float front = at(draw(doll, class_811.field_4319), "left_arm").x - 0.5F;
        PlayerDollItemData.toggleBackViewInFrame(doll);
        float back = at(draw(doll, class_811.field_4319), "left_arm").x - 0.5F;
        assertTrue(Math.abs(front) > 0.01F);
        // The back view mirrors the arm exactly: an offset of 0.1 becomes -0.1.
        assertEquals(-front, back, 1.0E-5F);
    }

    private static List<class_4597.Draw> draw(class_1799 stack, class_811 mode) {
        class_4597.class_4598 consumers = new class_4597.class_4598();
        ClientDolls.host().client.method_1480().method_23178(stack, mode, 15728880, class_4608.field_21444, new class_4587(), consumers, null, 0);
        return consumers.draws;
    }

    private static Vector3f axisY(List<class_4597.Draw> draws, String part) {
        // transformDirection ignores the translation and normalize removes the scale, leaving only
        // the part's rotated up axis.
        return draws.stream().filter(d -> d.what().startsWith(part + " ")).findFirst().orElseThrow().pose().transformDirection(new Vector3f(0, 1, 0)).normalize();
    }

    private static Vector3f at(List<class_4597.Draw> draws, String part) {
        Vector3f at = draws.stream().filter(d -> d.what().startsWith(part + " ")).findFirst().orElseThrow().pose().getTranslation(new Vector3f());
        // Rounding to three decimals makes the string comparison immune to float noise: 0.6399999
        // becomes 0.64.
        return new Vector3f(Math.round(at.x * 1000) / 1000F, Math.round(at.y * 1000) / 1000F, Math.round(at.z * 1000) / 1000F);
    }
}
