package dev.vira.mixin.iris;

import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors into Iris' render targets - the current depth texture and the cached size. */
@Mixin(value = RenderTargets.class, remap = false)
public interface IrisTargetsAccessor {
	/**
	 * The cached size is read as stored and is not recomputed from the window.
	 */
	@Accessor("currentDepthTexture")
	int vira$currentDepthTexture();

	@Accessor("cachedWidth")
	int vira$cachedWidth();

	@Accessor("cachedHeight")
	int vira$cachedHeight();
}
