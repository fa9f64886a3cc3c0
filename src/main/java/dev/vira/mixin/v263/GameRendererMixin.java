package dev.vira.mixin.v263;

import dev.vira.render.FrameLedger;
import dev.vira.render.GlDebug;
import dev.vira.render.RenderScale;
import dev.vira.render.ShadowDump;
import dev.vira.render.ShadowProbe;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks world rendering for render scaling and the whole frame for the backstop, frame timing and diagnostics. */
@Mixin(value = GameRenderer.class, remap = false)
public abstract class GameRendererMixin {
    /**
     * Brackets world rendering with endWorld. RETURN does not fire if renderLevel throws, so the
     * two can become unpaired.
     */
    @Inject(method = "renderLevel()V", at = @At("HEAD"), remap = false)
    private void vira$beginWorld(CallbackInfo ci) {
        RenderScale.beginWorld();
    }

    @Inject(method = "renderLevel()V", at = @At("RETURN"), remap = false)
    private void vira$endWorld(CallbackInfo ci) {
        RenderScale.endWorld();
    }

    /**
     * Opens the frame ledger before anything else in the frame.
     */
    @Inject(method = "render()V", at = @At("HEAD"), remap = false)
    private void vira$beginFrame(CallbackInfo ci) {
        FrameLedger.beginRender();
    }

    @Inject(method = "render()V", at = @At("RETURN"), remap = false)
    private void vira$endFrame(CallbackInfo ci) {
        // The backstop runs before the frame ledger closes the frame.
        RenderScale.backstop();
        FrameLedger.endRender();
        // The diagnostics, once a frame, after the ledger so they are not counted in it.
        GlDebug.tick();
        ShadowDump.tick();
        // System property, read every frame; it is false unless set to true, for example with
        // -Dvira.shadowSkip=true.
        ShadowProbe.sample(Boolean.getBoolean("vira.shadowSkip"));
    }
}
