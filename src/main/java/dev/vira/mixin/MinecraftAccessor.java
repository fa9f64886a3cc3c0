package dev.vira.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the game's main render target be replaced. */
@Mixin(value = Minecraft.class, remap = false)
public interface MinecraftAccessor {

	@Mutable
	@Accessor("mainRenderTarget")
	void vira$setMainRenderTarget(RenderTarget target);
}
