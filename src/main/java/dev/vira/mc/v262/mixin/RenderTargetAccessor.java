/*
 * Reads a RenderTarget's single format field once the target is cast to this interface.
 */
package dev.vira.mc.v262.mixin;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the render target's {@code format} field.
 */
@Mixin(value = RenderTarget.class, remap = false)
public interface RenderTargetAccessor {
  /**
   * With remapping off, the name must match the runtime field exactly.
   */
  @Accessor(value = "format", remap = false)
  GpuFormat vira$format();
}
