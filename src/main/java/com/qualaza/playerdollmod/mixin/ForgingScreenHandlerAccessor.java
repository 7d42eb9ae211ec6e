/*
 * Mixin accessor that exposes three fields of class_4861 as getters returning class_1657,
 * class_1263 and class_1731, read after casting a handler to this interface.
 */
package com.qualaza.playerdollmod.mixin;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1731;
import net.minecraft.class_4861;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4861.class)
public interface ForgingScreenHandlerAccessor {
	@Accessor("field_22482")
	class_1657 playerdollmod$getPlayer();

	@Accessor("field_22480")
	class_1263 playerdollmod$getInput();

	@Accessor("field_22479")
	class_1731 playerdollmod$getOutput();
}
