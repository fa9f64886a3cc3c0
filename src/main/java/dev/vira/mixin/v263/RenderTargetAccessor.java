/*
 * Adds read accessors on RenderTarget for its separate colour and depth format fields;
 * Bridge.createWorldTarget copies these and uses defaults when either is null.
 */
package dev.vira.mixin.v263;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.GpuFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a render target's colour and depth formats. */
@Mixin(value = RenderTarget.class, remap = false)
public interface RenderTargetAccessor {
    @Accessor(value = "colorFormat", remap = false)
    GpuFormat vira$colorFormat();

    @Accessor(value = "depthFormat", remap = false)
    GpuFormat vira$depthFormat();
}
