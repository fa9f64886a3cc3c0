package dev.vira.mixin.iris;

import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.shadows.ShadowCompositeRenderer;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the shadow render on skipped frames and restores the shadow matrices of the last drawn frame, shifted
 * by the camera movement since then. After every real draw the matrices and the camera position are kept.
 */
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class ShadowRendererMixin {

	@Shadow(remap = false)
	private ShadowCompositeRenderer compositeRenderer;

	/** The shadow matrices of the last drawn frame. */
	@Unique
	private static final Matrix4f vira$modelView = new Matrix4f();

	@Unique
	private static final Matrix4f vira$projection = new Matrix4f();

	/** Whether the matrices and camera position of a drawn frame have been kept. */
	@Unique
	private static boolean vira$haveCamera = false;

	/** The camera position of the last drawn frame. */
	@Unique
	private static double vira$camX, vira$camY, vira$camZ;

	@Inject(
		method = "renderShadows(Lnet/irisshaders/iris/mixin/LevelRendererAccessor;Lnet/minecraft/client/Camera;)V",
		at = @At("HEAD"),
		cancellable = true,
		remap = false
	)
	private void vira$holdTheShadowMap(LevelRendererAccessor level, Camera playerCamera, CallbackInfo ci) {
		// On frames that are not skipped, the real render runs and the RETURN injector keeps its
		// result.
		if (!"true".equals(System.getProperty("vira.shadowSkip"))) return;

		// Because the call is cancelled here, the RETURN injector does not run, so a skipped frame
		// never overwrites the kept matrices.
		ci.cancel();

		// Before the first kept draw, MODELVIEW and PROJECTION are left holding whatever they
		// already had.
		if (vira$haveCamera) {
			// the kept matrices, shifted by the camera movement since they were drawn
			Vec3 mainCamera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
			// set copies the kept values before translating, so the kept matrix itself stays
			// unshifted. For example, a camera 0.25 further along x gives a translation of 0.25 on
			// x.
			ShadowRenderer.MODELVIEW.set(vira$modelView)
				.translate(
					(float) (mainCamera.x - vira$camX),
					(float) (mainCamera.y - vira$camY),
					(float) (mainCamera.z - vira$camZ)
				);
			// The projection is restored without any shift.
			ShadowRenderer.PROJECTION.set(vira$projection);
		}

		// if the shadow pass writes custom images, the shadow composite passes still run
		if ("true".equals(System.getProperty("vira.shadowFeeds"))) compositeRenderer.renderAll();
	}

	/** Keeps the matrices and camera position of a drawn frame. */
	@Inject(
		method = "renderShadows(Lnet/irisshaders/iris/mixin/LevelRendererAccessor;Lnet/minecraft/client/Camera;)V",
		at = @At("RETURN"),
		remap = false
	)
	private void vira$noteDrawnFrame(LevelRendererAccessor level, Camera playerCamera, CallbackInfo ci) {
		try {
			// The values are copied, so later writes to MODELVIEW and PROJECTION do not change
			// what is kept.
			vira$modelView.set(ShadowRenderer.MODELVIEW);
			vira$projection.set(ShadowRenderer.PROJECTION);

			Vec3 mainCamera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
			vira$camX = mainCamera.x;
			vira$camY = mainCamera.y;
			vira$camZ = mainCamera.z;
			vira$haveCamera = true;
		} catch (Throwable t) {
			// After any failure, skipped frames leave the matrices untouched until the next
			// successful draw.
			vira$haveCamera = false;
		}
	}
}
