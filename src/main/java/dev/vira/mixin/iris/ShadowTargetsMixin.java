package dev.vira.mixin.iris;

import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Announces flips and full clears of Iris's shadow targets, so the log shows whether they happen
 * while the {@code vira.shadowSkip} property is set. At most 20 lines are printed in total.
 *
 * <p>{@code ShadowRenderTargets.flip(int)} is only reported while the skip property is set; a full
 * clear is always reported, and marked when it happens on a skipped frame.
 */
@Mixin(value = ShadowRenderTargets.class, remap = false)
public abstract class ShadowTargetsMixin {
    /**
     * One budget is shared by both hooks. Flips on skipped frames can use up all 20 lines before
     * any clear is seen.
     */
    @Unique
    private static int vira$logged = 0;

    @Inject(method = "flip(I)V", at = @At("HEAD"), remap = false)
    private void vira$noteFlip(final int target, final CallbackInfo info) {
        // The property is read on every call and must be exactly "true". Any other value counts as
        // not skipping.
        if (vira$logged < 20 && "true".equals(System.getProperty("vira.shadowSkip"))) {
            vira$logged++;
            System.out.println("[Vira] shadow target " + target + " FLIPPED on a skipped frame");
        }
    }

    @Inject(method = "onFullClear()V", at = @At("HEAD"), remap = false)
    private void vira$noteFullClear(final CallbackInfo info) {
        // Clears count against the budget whether or not the frame is skipped.
        if (vira$logged < 20) {
            vira$logged++;
            System.out.println("[Vira] shadow targets: FULL CLEAR"
                    + ("true".equals(System.getProperty("vira.shadowSkip")) ? " on a skipped frame" : ""));
        }
    }
}
