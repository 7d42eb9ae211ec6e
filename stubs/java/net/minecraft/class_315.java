// Stand-in for Minecraft's GameOptions (net.minecraft.client.option.GameOptions).
package net.minecraft;

public class class_315 {
    /** The background is drawn behind chat only, as the game's default: the fallback opacity is used. */
    public float method_19343(float fallback) { return fallback; }
}
