/*
 * Lets callers replace the main render target held by GameRenderer by casting a GameRenderer
 * instance to this interface.
 */
package dev.vira.mc.v262.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = GameRenderer.class, remap = false)
public interface MainTargetAccessor {
  /**
   * Mutable drops the field's final flag so the generated setter can assign it.
   */
  @Accessor(value = "mainRenderTarget", remap = false)
  @Mutable
  void vira$setMainRenderTarget(RenderTarget target);
}
