/*
 * Checks where the chibi doll item is drawn when worn as headwear. A head feature renderer built
 * on one shared model draws a wearer's head equipment into a fresh recording consumer. The test
 * then picks model parts out of the recorded draws by label and compares their pose matrices. A
 * second path inserts the doll into a Trinkets component and draws it with Trinkets' own feature
 * renderer. The helpers run in a chain: chibiHeadOn sets the baby flag and equips the doll,
 * drawHead renders, and part looks up one labelled draw.
 */
package com.qualaza.playerdollmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.qualaza.playerdollmod.PlayerDollMod;

import dev.emi.trinkets.TrinketFeatureRenderer;
import dev.emi.trinkets.api.TrinketsApi;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_746;
import net.minecraft.class_976;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import standin.ExampleHost;

class ChibiHeadwearRenderTest {
    /**
     * Built once, when the class is initialised, from the booted host client, and shared by both
     * renderers in both tests.
     */
    private static final class_591<class_1309> MODEL =
            new class_591<>(ClientDolls.host().client.method_31974().method_32072(class_5602.field_27577), false);

    @Test
    void chibiDollIsDrawnOnTheHeadAndFloatingBesideATrinketWearer() {
        ExampleHost host = ClientDolls.host();
        class_746 wearer = new class_746(host.clientWorld, new GameProfile(UUID.randomUUID(), "Wearer"));
        wearer.method_5673(class_1304.field_6169, new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM));
        List<class_4597.Draw> onHead = drawHead(wearer);
        // The chibi's own parts, centred on the head, and not the head item the game would draw
        assertEquals(12, onHead.size());
        // The stack carries no block entity data, and every one of the 12 parts still uses this
        // single texture.
        assertTrue(onHead.stream().allMatch(d -> d.layer().texture().toString().equals("playerdollmod:textures/entity/alex.png")));
        // With an identity starting stack, the head part's translation is the chibi's own offset
        // on the wearer's head: straight down by 0.63 on y, and nothing on x or z.
        assertEquals(new Vector3f(0.0F, -0.63F, 0.0F), part(onHead, "head").getTranslation(new Vector3f()));

        // In a Trinkets head slot, Trinkets' feature draws it floating beside the wearer's head
        class_746 trinketWearer = new class_746(host.clientWorld, new GameProfile(UUID.randomUUID(), "TrinketWearer"));
        // The insert has to succeed, or the renderer would have nothing to draw and the count
        // below would fail for an unrelated reason.
        assertTrue(TrinketsApi.getTrinketComponent(trinketWearer).get(0).insert(new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM)));
        class_4597.class_4598 consumers = new class_4597.class_4598();
        new TrinketFeatureRenderer<class_1309, class_591<class_1309>>(() -> MODEL)
                .method_4199(new class_4587(), consumers, 15728880, trinketWearer, 0, 0, 0, 0, 0, 0);
        assertEquals(12, consumers.draws.size());
        // Compared with the worn case (0, -0.63, 0), the doll is moved 0.72 to the side, sits 0.08
        // higher, and is pushed 0.08 back on z.
        assertEquals(new Vector3f(0.72F, -0.55F, -0.08F), part(consumers.draws, "head").getTranslation(new Vector3f()));
    }

    @Test
    void villagerHeadsSitHigherAndBabyHeadsAreSmallerExceptAVillagers() {
        ExampleHost host = ClientDolls.host();
        Matrix4f adult = chibiHeadOn(new class_746(host.clientWorld, new GameProfile(UUID.randomUUID(), "Adult")), false);
        Matrix4f baby = chibiHeadOn(new class_746(host.clientWorld, new GameProfile(UUID.randomUUID(), "Baby")), true);
        Matrix4f zombieVillager = chibiHeadOn(new class_1641(host.clientWorld), false);
        Matrix4f babyVillager = chibiHeadOn(new class_1646(host.clientWorld), true);
        float adultScale = adult.getScale(new Vector3f()).y;
        // A baby player's head part is scaled on y to 0.7 of the adult's. For example, an adult
        // scale of 1.0 gives 0.7.
        assertEquals(0.7F * adultScale, baby.getScale(new Vector3f()).y, 1.0E-5F);
        // m31 is the y translation in JOML, so a zombie villager's doll sits 0.0625 above the
        // player's.
        assertEquals(adult.m31() + 0.0625F, zombieVillager.m31(), 1.0E-5F);
        // The baby villager keeps the adult scale but still gets the villager lift checked on the
        // next line.
        assertEquals(adultScale, babyVillager.getScale(new Vector3f()).y, 1.0E-5F);
        assertEquals(adult.m31() + 0.0625F, babyVillager.m31(), 1.0E-5F);
    }

    private static Matrix4f chibiHeadOn(class_1309 entity, boolean baby) {
        // The flag is set on every entity, including the adult cases where it is false, so each
        // wearer starts from a known state.
        entity.method_7217(baby);
        entity.method_5673(class_1304.field_6169, new class_1799(PlayerDollMod.CHIBI_DOLL_ITEM));
        return part(drawHead(entity), "head");
    }

    private static List<class_4597.Draw> drawHead(class_1309 entity) {
        // A new consumer on each call keeps draws from different entities out of one another's
        // lists.
        class_4597.class_4598 consumers = new class_4597.class_4598();
        new class_976<class_1309, class_591<class_1309>>(() -> MODEL)
                .method_17159(new class_4587(), consumers, 15728880, entity, 0, 0, 0, 0, 0, 0);
        return consumers.draws;
    }

    private static Matrix4f part(List<class_4597.Draw> draws, String name) {
        // Matching on the name followed by a space keeps "head" from matching a longer label that
        // merely begins with "head". If nothing matches, orElseThrow fails the test.
        return draws.stream().filter(d -> d.what().startsWith(name + " ")).findFirst().orElseThrow().pose();
    }
}
