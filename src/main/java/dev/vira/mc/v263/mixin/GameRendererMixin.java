package dev.vira.mc.v263.mixin;

import dev.vira.render.FrameLedger;
import dev.vira.render.RenderScale;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets world rendering with the render-scale begin/end calls and the whole frame with
 * the frame ledger, running the render-scale backstop when the frame finishes.
 */
@Mixin(value = GameRenderer.class, remap = false)
public abstract class GameRendererMixin {
  /**
   * RETURN injections fire only on normal return; an exception in renderLevel skips endWorld after
   * beginWorld ran.
   */
  @Inject(method = "renderLevel()V", at = @At("HEAD"), remap = false)
  private void vira$beginWorld(final CallbackInfo ci) {
    RenderScale.beginWorld();
  }

  @Inject(method = "renderLevel()V", at = @At("RETURN"), remap = false)
  private void vira$endWorld(final CallbackInfo ci) {
    RenderScale.endWorld();
  }

  @Inject(method = "render()V", at = @At("HEAD"), remap = false)
  private void vira$beginFrame(final CallbackInfo ci) {
    FrameLedger.beginRender();
  }

  @Inject(method = "render()V", at = @At("RETURN"), remap = false)
  private void vira$endFrame(final CallbackInfo ci) {
    // The backstop runs before the ledger closes the frame, so its work is counted inside the
    // frame.
    RenderScale.backstop();
    FrameLedger.endRender();
  }
}
