// Stand-in for Minecraft's LootContextParameter (net.minecraft.loot.context.LootContextParameter).
package net.minecraft;

public record class_169<T>(String name) {
}
