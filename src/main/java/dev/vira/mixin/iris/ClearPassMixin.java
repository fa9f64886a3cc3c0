package dev.vira.mixin.iris;

import java.util.function.IntSupplier;

import net.irisshaders.iris.targets.ClearPass;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On frames whose shadow render is skipped, cancels Iris clear passes whose viewport has the size of the shadow
 * map, so the held shadow map is kept.
 */
@Mixin(value = ClearPass.class, remap = false)
public abstract class ClearPassMixin {

	@Shadow(remap = false)
	private IntSupplier viewportX;

	@Shadow(remap = false)
	private IntSupplier viewportY;

	@Inject(method = "execute(Lorg/joml/Vector4f;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void vira$keepTheShadowMap(Vector4f color, CallbackInfo ci) {
		if (!"true".equals(System.getProperty("vira.shadowSkip"))) return;

		// the shadow map resolution, published by PipelineShadowMixin
		int res;

		try {
			// A missing property parses as 0, and 0 never counts as shadow-sized. An unparsable
			// value lets the clear run without being logged.
			res = Integer.parseInt(System.getProperty("vira.shadowRes", "0"));
		} catch (NumberFormatException e) {
			return;
		}

		int width = viewportX.getAsInt();
		int height = viewportY.getAsInt();
		// Only a square viewport of exactly the shadow resolution matches. With res 2048, a
		// 2048x2048 clear is cancelled and a 1920x1080 clear runs. Any other square target of that
		// size is cancelled too.
		boolean shadowSized = res > 0 && width == res && height == res;

		if (shadowSized) ci.cancel();

		// log only the first 24 clears seen on skipped frames
		if (vira$logged < 24) {
			// The counter is static, is shared by every clear pass and is never reset, so logging
			// stops for good after 24 lines.
			vira$logged++;

			System.out.println(
				"[Vira] skipped frame: clear "
				+ width
				+ "x"
				+ height
				+ (shadowSized ? " CANCELLED (shadow)" : " RAN")
				+ "   shadowRes="
				+ res
			);
		}
	}

	@Unique
	private static int vira$logged = 0;
}
