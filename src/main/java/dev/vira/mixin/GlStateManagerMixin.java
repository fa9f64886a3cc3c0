package dev.vira.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the held shadow map from being wiped by a depth clear: on frames whose shadow render is skipped, depth
 * clears issued while Iris is inside beginLevelRendering are cancelled.
 */
@Mixin(value = GlStateManager.class, remap = false)
public class GlStateManagerMixin {

	/**
	 * Both properties are compared with "true", so any other value, or a missing one, lets the
	 * clear run. A clear that combines colour and depth bits is cancelled whole, colour part
	 * included.
	 */
	@Inject(method = "_clear(IZ)V", at = @At("HEAD"), cancellable = true, remap = false)
	private static void vira$keepTheShadowMap(int mask, boolean checkErrors, CallbackInfo ci) {
		// only clears that touch the depth buffer matter
		if ((mask & GL11.GL_DEPTH_BUFFER_BIT) == 0) return;
		// only on frames whose shadow render is skipped
		if (!"true".equals(System.getProperty("vira.shadowSkip"))) return;
		// and only while Iris is inside beginLevelRendering
		if ("true".equals(System.getProperty("vira.inBeginLevel"))) ci.cancel();
	}
}
