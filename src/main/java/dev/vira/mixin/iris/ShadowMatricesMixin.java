package dev.vira.mixin.iris;

import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.shadows.ShadowMatrices;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a held shadow map aligned while the camera moves.
 *
 * <p>On skipped frames the shadow model-view matrix is built from the camera position of the last drawn frame,
 * and then translated by how far the camera has moved since.
 */
@Mixin(value = ShadowMatrices.class, remap = false)
public abstract class ShadowMatricesMixin {

	@Unique
	private static double vira$heldX, vira$heldY, vira$heldZ;

	@Unique
	private static boolean vira$held = false;

	@Unique
	private static double vira$deltaX, vira$deltaY, vira$deltaZ;

	@Unique
	private static boolean vira$skipping() {
		// The flag is false until a first unskipped call has stored a real position, so that first
		// call always uses the live camera.
		return vira$held && "true".equals(System.getProperty("vira.shadowSkip"));
	}

	/** On skipped frames, replaces the camera position with the held one and records the difference. */
	@ModifyVariable(
		method = "createModelViewMatrix(Lcom/mojang/blaze3d/vertex/PoseStack;FFFDDDFF)V",
		at = @At("HEAD"),
		argsOnly = true,
		ordinal = 0,
		remap = false
	)
	private static double vira$holdX(double cameraX) {
		if (vira$skipping()) {
			// With a held position of 100.0 and the camera at 103.5, the delta is 3.5 and the
			// matrix is built at 100.0.
			vira$deltaX = cameraX - vira$heldX;
			return vira$heldX;
		}

		vira$heldX = cameraX;
		vira$deltaX = 0.0;
		// Only the X handler sets the held flag.
		vira$held = true;
		return cameraX;
	}

	@ModifyVariable(
		method = "createModelViewMatrix(Lcom/mojang/blaze3d/vertex/PoseStack;FFFDDDFF)V",
		at = @At("HEAD"),
		argsOnly = true,
		ordinal = 1,
		remap = false
	)
	private static double vira$holdY(double cameraY) {
		if (vira$skipping()) {
			vira$deltaY = cameraY - vira$heldY;
			return vira$heldY;
		}

		vira$heldY = cameraY;
		vira$deltaY = 0.0;
		return cameraY;
	}

	@ModifyVariable(
		method = "createModelViewMatrix(Lcom/mojang/blaze3d/vertex/PoseStack;FFFDDDFF)V",
		at = @At("HEAD"),
		argsOnly = true,
		ordinal = 2,
		remap = false
	)
	private static double vira$holdZ(double cameraZ) {
		if (vira$skipping()) {
			vira$deltaZ = cameraZ - vira$heldZ;
			return vira$heldZ;
		}

		vira$heldZ = cameraZ;
		vira$deltaZ = 0.0;
		return cameraZ;
	}

	@Inject(
		method = "createModelViewMatrix(Lcom/mojang/blaze3d/vertex/PoseStack;FFFDDDFF)V",
		at = @At("RETURN"),
		remap = false
	)
	private static void vira$correctForTheCameraMoving(
		PoseStack model, float partialTick, float fov, float renderDistance,
		double cameraX, double cameraY, double cameraZ, float gameTime,
		float frameLength, CallbackInfo ci
	) {
		if (!vira$skipping()) return;
		// When there is no movement, the translation is skipped.
		if (vira$deltaX == 0.0 && vira$deltaY == 0.0 && vira$deltaZ == 0.0) return;

		// shift by the camera movement since the held position
		model.translate(vira$deltaX, vira$deltaY, vira$deltaZ);
	}
}
