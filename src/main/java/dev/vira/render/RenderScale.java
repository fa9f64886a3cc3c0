package dev.vira.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.vira.Mc;
import dev.vira.Vira;
import dev.vira.ViraConfig;
import dev.vira.ViraStatus;

/**
 * Renders the world at a fraction of the window and blits it up before the interface draws.
 * <p>
 * The main render target is swapped only around the world render, so everything drawn after
 * {@link #endWorld()} goes to the window's own target at native resolution.
 */
public final class RenderScale {
	/** The target the world renders into while it is active; null once released. */
	private static RenderTarget worldTarget;
	/** The window's own target, restored for the GUI and the final blit. */
	private static RenderTarget nativeTarget;
	private static boolean active;
	/** Frames until the one log line that checks the upscale after a resize. */
	private static int reportIn = -1;
	private static int notDrawnLogged;

	private RenderScale() { }

	/** True while the world render is drawing into the downscaled target. */
	public static boolean isWorldRenderActive() { return active; }

	/**
	 * Before the world render. Swaps the main target for the downscaled one, or releases the
	 * downscaled target when scaling is off.
	 */
	public static void beginWorld() {
		// The ledger is told first, so GPU world time is taken whether or not the world is scaled.
		FrameLedger.worldBegin();
		double scale = ViraConfig.worldScale();
		// Any scale above 0.999 counts as native. So does any status problem, which also frees the
		// smaller target.
		if (!ViraConfig.enabled() || scale > 0.999 || ViraStatus.problem() != ViraStatus.Problem.NONE) {
			release();
			return;
		}
		Mc mc = Mc.get();
		RenderTarget main = mc.mainTarget();
		// When the main target already is the world target, the swap is in place, and nativeTarget
		// must keep the window's target rather than become the world target itself.
		if (main == null || main == worldTarget) return;

		// At scale 0.5, 1920x1080 gives 960x540. Neither side drops below 1.
		ensure(Math.max(1, (int) Math.round(main.width * scale)),
				Math.max(1, (int) Math.round(main.height * scale)), main);
		// Without a GL texture id the upscale cannot sample the world target.
		if (mc.colorGlId(worldTarget) == 0) {
			Vira.LOG.error("[Vira] the world target is not an OpenGL texture although the window's is; leaving the world at native size");
			release();
			return;
		}
		nativeTarget = main;
		mc.setMainTarget(worldTarget);
		// The world target is cleared so the previous frame's world does not show through.
		mc.clear(worldTarget);

		active = true;
	}

	/**
	 * After the world render. Restores the window's target and upscales the world into it.
	 */
	public static void endWorld() {
		FrameLedger.worldEnd();
		// Even unscaled, the GPU timing trio is closed so the ledger's slot advances. Upscale time
		// is then near zero.
		if (!active) {
			FrameLedger.upscaleEnd();
			return;
		}
		// Cleared before the blit, so if the blit throws, backstop does not run endWorld a second
		// time.
		active = false;
		Mc mc = Mc.get();
		// The window's target comes back before the blit, so the interface draws at native size.
		mc.setMainTarget(nativeTarget);
		boolean drawn = Upscale.blit(mc.colorGlId(worldTarget), worldTarget.width, worldTarget.height,
				mc.colorGlId(nativeTarget), nativeTarget.width, nativeTarget.height);
		FrameLedger.upscaleEnd();
		// -1 and 0 both skip. The count reaches 0 exactly once per new size, and only scaled
		// frames count toward it.
		if (reportIn > 0 && --reportIn == 0) {
			// A return value alone does not prove the upscale landed; compare what is where, once.
			String verified = Upscale.verify(mc.colorGlId(worldTarget), worldTarget.width, worldTarget.height,
					mc.colorGlId(nativeTarget), nativeTarget.width, nativeTarget.height);
			String message = String.format("[Vira] world %dx%d into window %dx%d: colour textures %d -> %d, upscale %s; %s",
					worldTarget.width, worldTarget.height, nativeTarget.width, nativeTarget.height,
					mc.colorGlId(worldTarget), mc.colorGlId(nativeTarget), drawn ? "drawn" : "NOT DRAWN", verified);
			if (verified.startsWith("MISMATCH") || !drawn) Vira.LOG.error(message);
			else Vira.LOG.info(message);
		}
		// The cap covers the whole run and is never reset.
		if (!drawn && notDrawnLogged < 8) {
			notDrawnLogged++;
			Vira.LOG.warn("[Vira] the upscale did not draw this frame ({} of the first 8 are logged)",
					notDrawnLogged);
		}
	}

	/**
	 * Restores the window's target if the world render ended without {@link #endWorld()}
	 * being called, for example after an exception.
	 */
	public static void backstop() {
		if (active) {
			Vira.LOG.warn("[Vira] the world render ended without its return hook; restoring the target");
			endWorld();
		}
	}

	/** The downscaled target, for diagnostics. */
	public static RenderTarget worldTarget() { return worldTarget; }

	private static void ensure(int width, int height, RenderTarget main) {
		// An unchanged size costs nothing. A new size reuses the existing target through resize.
		if (worldTarget != null && worldTarget.width == width && worldTarget.height == height) return;
		if (worldTarget == null) {
			worldTarget = Mc.get().createWorldTarget(main, width, height);
		} else {
			worldTarget.resize(width, height);
		}
		// Check the upscale 60 frames after each new size.
		reportIn = 60;
		// A 960x540 target for a 1920x1080 window logs 50% linear and 25% of the pixels.
		Vira.LOG.info("[Vira] world target {}x{} for a {}x{} window ({}% linear, {}% of the pixels)",
				width, height, main.width, main.height,
				Math.round(100.0 * width / main.width),
				Math.round(100.0 * width * height / ((double) main.width * main.height)));
	}

	private static void release() {
		// Releasing twice is harmless.
		if (worldTarget == null) return;
		worldTarget.destroyBuffers();
		worldTarget = null;
		Vira.LOG.info("[Vira] world target released; rendering at native size");
	}
}
