package dev.vira.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.vira.render.RenderScale;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Saves and restores the viewport around binds and clears of any render target other than the world target,
 * and lets RenderScale react after every bind.
 */
@Mixin(value = RenderTarget.class, remap = false)
public abstract class RenderTargetMixin {

	// a foreign target is about to be bound: remember the current viewport
	@Inject(method = "bindWrite(Z)V", at = @At("HEAD"), remap = false)
	private void vira$rememberBeforeForeignBind(boolean setViewport, CallbackInfo ci) {
		// The cast to Object is needed for an identity check against a RenderTarget. This push is
		// matched only by the pop in unbindWrite, so each foreign bind must later be unbound to
		// keep the stack balanced.
		if ((Object) this != RenderScale.worldTarget()) RenderScale.pushViewport();
	}

	// after any bind, RenderScale decides what the viewport should be
	@Inject(method = "bindWrite(Z)V", at = @At("RETURN"), remap = false)
	private void vira$outlineBufferAndItsReturn(boolean setViewport, CallbackInfo ci) {
		// This runs for every target, the world target included. It runs after the bind has set
		// its own viewport, so RenderScale has the last word.
		RenderScale.afterBindWrite((RenderTarget) (Object) this, setViewport);
	}

	// a foreign target is about to be cleared: remember the current viewport
	@Inject(method = "clear(Z)V", at = @At("HEAD"), remap = false)
	private void vira$rememberBeforeForeignClear(boolean checkErrors, CallbackInfo ci) {
		// This push is paired with the pop at the RETURN of clear, so a clear leaves the stack
		// depth unchanged.
		if ((Object) this != RenderScale.worldTarget()) RenderScale.pushViewport();
	}

	// a foreign target was unbound: restore the remembered viewport
	@Inject(method = "unbindWrite()V", at = @At("RETURN"), remap = false)
	private void vira$foreignTargetHandsItBack(CallbackInfo ci) {
		if ((Object) this != RenderScale.worldTarget()) RenderScale.popViewport();
	}

	@Inject(method = "clear(Z)V", at = @At("RETURN"), remap = false)
	private void vira$foreignClearHandsItBack(boolean checkErrors, CallbackInfo ci) {
		if ((Object) this != RenderScale.worldTarget()) RenderScale.popViewport();
	}
}
