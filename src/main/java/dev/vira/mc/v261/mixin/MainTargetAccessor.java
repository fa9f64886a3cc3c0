package dev.vira.mc.v261.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the main render target held by {@link Minecraft} be replaced.
 */
@Mixin(value = Minecraft.class, remap = false)
public interface MainTargetAccessor {
  @Accessor(value = "mainRenderTarget", remap = false)
  @Mutable
  void vira$setMainRenderTarget(RenderTarget target);
}
