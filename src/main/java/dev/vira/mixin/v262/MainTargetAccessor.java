package dev.vira.mixin.v262;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Makes the main render target field writable so it can be swapped. */
@Mixin(value = GameRenderer.class, remap = false)
public interface MainTargetAccessor {
    @Mutable
    @Accessor(value = "mainRenderTarget", remap = false)
    void vira$setMainRenderTarget(RenderTarget target);
}
