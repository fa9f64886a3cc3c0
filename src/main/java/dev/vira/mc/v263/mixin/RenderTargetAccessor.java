/*
 * Reads a RenderTarget's color and depth formats from two separate fields once the target is cast
 * to this interface.
 */
package dev.vira.mc.v263.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.GpuFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the render target's separate color and depth formats.
 */
@Mixin(value = RenderTarget.class, remap = false)
public interface RenderTargetAccessor {
  /**
   * Getter for the colorFormat field; with remapping off, the name must match the runtime field
   * exactly.
   */
  @Accessor(value = "colorFormat", remap = false)
  GpuFormat vira$colorFormat();

  /**
   * Getter for the depthFormat field, matched by name in the same way.
   */
  @Accessor(value = "depthFormat", remap = false)
  GpuFormat vira$depthFormat();
}
