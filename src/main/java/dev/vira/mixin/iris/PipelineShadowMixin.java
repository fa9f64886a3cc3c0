package dev.vira.mixin.iris;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.ARBClearTexture;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Decides per frame whether the shadow render is skipped, and publishes that decision (and the shadow map
 * resolution) as system properties for the other mixins.
 *
 * <p>The shadow map is redrawn every {@code vira.shadowInterval} frames. If the shadow pass also writes custom
 * images, it is redrawn as soon as the camera enters another block, and those images are not cleared on skipped
 * frames.
 */
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class PipelineShadowMixin {

	@Shadow(remap = false)
	private int shadowMapResolution;

	@Shadow(remap = false)
	@Final
	private Set<GlImage> customImages;

	@Shadow(remap = false)
	@Final
	private GlImage[] clearImages;

	/** Frames since the shadow map was drawn; a new pipeline has drawn none, so its first frame draws (8 is the longest interval). */
	@Unique
	private int vira$sinceDrawn = 8;

	/**
	 * The drawn block position is static, while the frame counter belongs to each pipeline. A new
	 * pipeline therefore compares against the block of the previous pipeline's last draw.
	 */
	@Unique
	private static long vira$drawnX;

	@Unique
	private static long vira$drawnY;

	@Unique
	private static long vira$drawnZ;

	/** Names of the custom images the shadow pass writes. */
	@Unique
	private Set<String> vira$shadowFed;

	/** Records which custom images are bound to the shadow pass. */
	@Inject(
		method = "addGbufferOrShadowSamplers(Lnet/irisshaders/iris/gl/sampler/SamplerHolder;Lnet/irisshaders/iris/gl/image/ImageHolder;Ljava/util/function/Supplier;ZZZZ)V",
		at = @At("HEAD"),
		remap = false
	)
	private void vira$learnWhatTheShadowPassFeeds(
		SamplerHolder samplers, ImageHolder images, Supplier<ImmutableSet<Integer>> flipped, boolean isShadowPass,
		boolean hasGbufferOrShadowSamplers, boolean readExtendedBuffers, boolean readHands,
		CallbackInfo ci
	) {
		// Only sampler setup for the shadow pass is inspected. A pipeline without custom images
		// records nothing.
		if (!isShadowPass || this.customImages == null) return;

		for (GlImage image : this.customImages) {
			if (images.hasImage(image.getName())) {
				if (vira$shadowFed == null) vira$shadowFed = new HashSet<>();

				// add returns false for a name already present, so each image is logged once per
				// pipeline.
				if (vira$shadowFed.add(image.getName())) {
					System.out.println(
						"[Vira] the shadow pass also writes "
						+ image.getName()
						+ " - held on skipped frames, rebuilt when the camera changes block"
					);
				}
			}
		}
	}

	/** Decides at the start of level rendering whether this frame's shadow render is skipped. */
	@Inject(method = "beginLevelRendering()V", at = @At("HEAD"), remap = false)
	private void vira$decideShadowFrame(CallbackInfo ci) {
		// The resolution is published every frame, before the decision, so the clear check sees
		// this pipeline's current size.
		System.setProperty("vira.shadowRes", Integer.toString(this.shadowMapResolution));

		// whether the shadow pass writes any custom images
		boolean feeds = this.vira$shadowFed != null && !this.vira$shadowFed.isEmpty();
		System.setProperty("vira.shadowFeeds", Boolean.toString(feeds));

		int every;

		try {
			// A missing or unparsable interval falls back to 1, which never skips.
			every = Integer.parseInt(System.getProperty("vira.shadowInterval", "1"));
		} catch (NumberFormatException e) {
			every = 1;
		}

		Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		// Math.floor picks the containing block for negative coordinates. At x = -0.5 it gives
		// block -1, while a plain cast would give 0.
		long bx = (long) Math.floor(eye.x);
		long by = (long) Math.floor(eye.y);
		long bz = (long) Math.floor(eye.z);
		// With every = 4 after a draw, the checks are 0+1, 1+1 and 2+1 < 4, so three frames are
		// skipped. The fourth check is 3+1 < 4, which fails, so that frame draws: one draw in
		// every 4 frames.
		boolean skip = every > 1 && vira$sinceDrawn + 1 < every;

		// with custom images written by the shadow pass, a block change forces a redraw
		if (skip && feeds && (bx != vira$drawnX || by != vira$drawnY || bz != vira$drawnZ)) {
			skip = false;
		}

		if (skip) {
			vira$sinceDrawn++;
		} else {
			// The reference block moves only on a real draw. Staying inside that block keeps the
			// skip going.
			vira$sinceDrawn = 0;
			vira$drawnX = bx;
			vira$drawnY = by;
			vira$drawnZ = bz;
		}

		// This is set last, so the clear and render mixins read the decision made for this frame.
		System.setProperty("vira.shadowSkip", Boolean.toString(skip));
	}

	/** On skipped frames, leaves the images written by the shadow pass uncleared; every other clear runs. */
	@Redirect(
		method = "beginLevelRendering()V",
		at = @At(
			value = "INVOKE",
			target = "Lorg/lwjgl/opengl/ARBClearTexture;glClearTexImage(IIII[I)V"
		),
		remap = false
	)
	private void vira$holdWhatTheShadowPassWrote(int texture, int level, int format, int type, int[] zeroes) {
		// When no shadow-fed image is recorded, or the frame draws, every clear runs unchanged.
		if (
			this.vira$shadowFed != null
			&& this.clearImages != null
			&& "true".equals(System.getProperty("vira.shadowSkip"))
		) {
			for (GlImage image : this.clearImages) {
				// An image is held only if both its texture id and its name match. Other custom
				// images are still cleared on skipped frames.
				if (image.getId() == texture && this.vira$shadowFed.contains(image.getName())) return;
			}
		}

		ARBClearTexture.glClearTexImage(texture, level, format, type, zeroes);
	}

	@Inject(method = "beginLevelRendering()V", at = @At("HEAD"), remap = false)
	private void vira$beginLevelWindowOpen(CallbackInfo ci) {
		// GlStateManagerMixin reads this window. It is reset to false only at a normal RETURN of
		// beginLevelRendering.
		System.setProperty("vira.inBeginLevel", "true");
	}

	@Inject(method = "beginLevelRendering()V", at = @At("RETURN"), remap = false)
	private void vira$beginLevelWindowClose(CallbackInfo ci) {
		System.setProperty("vira.inBeginLevel", "false");
	}
}
