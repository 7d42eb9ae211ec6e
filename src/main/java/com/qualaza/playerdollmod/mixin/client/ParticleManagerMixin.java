/*
 * Sends the particle manager's block-break and block-mining particle calls through
 * PlayerDollBreakParticleSpawner first. Both hooks run at the start of the target method. They
 * pass the manager, the shadowed field_3834, the block position and either the state or the hit
 * face. When the spawner returns true, the original method is cancelled so its particles are not
 * added as well. When it returns false, the original runs unchanged. The shadowed field is the
 * only state the two hooks share with the target class.
 */
package com.qualaza.playerdollmod.mixin.client;

import com.qualaza.playerdollmod.client.particle.PlayerDollBreakParticleSpawner;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_638;
import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_702.class)
public abstract class ParticleManagerMixin {
    /**
     * Shadow binds this to the target class's field of the same name, so the name must match the
     * target exactly.
     */
    @Shadow
    protected class_638 field_3834;

    @Inject(method = "method_3046", at = @At("HEAD"), cancellable = true)
    private void playerdollmod$addSkinColoredDollBreakParticles(
            class_2338 pos,
            class_2680 state,
            CallbackInfo ci
    ) {
        // The cast through Object is needed because the mixin class is not declared as class_702
        // at compile time; at runtime this is the target instance.
        class_702 particleManager = (class_702) (Object) this;
        if (PlayerDollBreakParticleSpawner.spawn(particleManager, field_3834, pos, state)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3054", at = @At("HEAD"), cancellable = true)
    private void playerdollmod$addSkinColoredDollMiningParticles(
            class_2338 pos,
            class_2350 direction,
            CallbackInfo ci
    ) {
        class_702 particleManager = (class_702) (Object) this;
        // Same pattern as the break hook, passing the hit face instead of the block state.
        if (PlayerDollBreakParticleSpawner.spawnMiningParticle(particleManager, field_3834, pos, direction)) {
            ci.cancel();
        }
    }
}
