package dev.vira.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the level renderer's entity outline target. */
@Mixin(value = LevelRenderer.class, remap = false)
public interface LevelTargetsAccessor {
	/**
	 * The field name is matched literally because remapping is off.
	 */
	@Accessor("entityTarget")
	RenderTarget vira$entityTarget();
}
