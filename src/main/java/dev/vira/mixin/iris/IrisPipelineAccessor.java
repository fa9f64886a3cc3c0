package dev.vira.mixin.iris;

import net.irisshaders.iris.pipeline.FinalPassRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors onto the Iris pipeline - its render targets, shadow targets and final pass renderer. */
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public interface IrisPipelineAccessor {
	/**
	 * These field names are matched literally against the Iris pipeline, because remapping is off.
	 */
	@Accessor("renderTargets")
	RenderTargets vira$renderTargets();

	@Accessor("shadowRenderTargets")
	ShadowRenderTargets vira$shadowTargets();

	@Accessor("finalPassRenderer")
	FinalPassRenderer vira$finalPassRenderer();
}
