// Stand-in for Minecraft's ParticleManager (net.minecraft.client.particle.ParticleManager): keeps the particles it is given;
// a block's break and hit particles are plain block particles.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_702 {
    protected class_638 field_3834;
    public final List<class_703> particles = new ArrayList<>();

    public class_703 method_3056(class_2394 effect, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        class_703 particle = new class_703(effect, x, y, z);
        particles.add(particle);
        return particle;
    }

    public void method_3046(class_2338 pos, class_2680 state) {
        if (!state.method_26215()) {
            method_3056(new BlockParticle(state), pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 0, 0, 0);
        }
    }

    public void method_3054(class_2338 pos, class_2350 direction) {
        class_2680 state = field_3834.method_8320(pos);
        if (!state.method_26215()) {
            method_3056(new BlockParticle(state), pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 0, 0, 0);
        }
    }

    /** The game's block-textured particle. */
    public record BlockParticle(class_2680 state) implements class_2394 {
    }
}
