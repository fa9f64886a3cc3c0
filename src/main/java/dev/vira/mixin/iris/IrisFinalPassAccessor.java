package dev.vira.mixin.iris;

import net.irisshaders.iris.pipeline.FinalPassRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the last colour texture of Iris' final pass. */
@Mixin(value = FinalPassRenderer.class, remap = false)
public interface IrisFinalPassAccessor {
	/**
	 * The id is returned as stored. The field name is matched literally because remapping is off.
	 */
	@Accessor("lastColorTextureId")
	int vira$lastColorTextureId();
}
