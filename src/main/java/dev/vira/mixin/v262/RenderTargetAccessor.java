/*
 * Adds a read-only mixin accessor on RenderTarget for its single format field, with no setter.
 */
package dev.vira.mixin.v262;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a render target's format. */
@Mixin(value = RenderTarget.class, remap = false)
public interface RenderTargetAccessor {
    @Accessor(value = "format", remap = false)
    GpuFormat vira$format();
}
