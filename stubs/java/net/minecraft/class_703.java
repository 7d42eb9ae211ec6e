// Stand-in for Minecraft's Particle (net.minecraft.client.particle.Particle): an effect at a position.
package net.minecraft;

public record class_703(class_2394 effect, double x, double y, double z) {
}
