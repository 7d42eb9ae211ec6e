// Stand-in for Minecraft's DustParticleEffect (net.minecraft.particle.DustParticleEffect): a coloured dust particle.
package net.minecraft;

import org.joml.Vector3f;

/**
 * The scale is not clamped here; Minecraft clamps it to between 0.01 and 4.
 */
public record class_2390(Vector3f color, float scale) implements class_2394 {
}
