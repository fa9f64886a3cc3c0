package dev.vira.render;

import dev.vira.Vira;
import dev.vira.mixin.iris.IrisFinalPassAccessor;
import dev.vira.mixin.iris.IrisPipelineAccessor;
import dev.vira.mixin.iris.IrisTargetsAccessor;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.FinalPassRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.targets.RenderTargets;

/**
 * What Vira needs to know about the current Iris pipeline, read through accessors. Every call
 * answers null or 0 rather than throwing when there is no pipeline or it cannot be read.
 */
public final class IrisLink {
    /**
     * Only targets() logs, and only its first failure; the other calls fail silently with null or
     * 0.
     */
    private static boolean warned = false;

    private IrisLink() {}

    /**
     * Null when the current pipeline is not one with render targets, or when it cannot be read;
     * the first failure is logged once.
     */
    private static RenderTargets targets() {
        try {
            final Object pipeline = Iris.getPipelineManager().getPipelineNullable();

            // Any other pipeline type, or no pipeline, answers null without logging.
            return pipeline instanceof IrisRenderingPipeline rendering
                    ? ((IrisPipelineAccessor) rendering).vira$renderTargets() : null;
        } catch (final Throwable t) {
            if (!warned) {
                warned = true;
                Vira.LOG.info("[Vira] no Iris pipeline to talk to: {}", t.toString());
            }

            return null;
        }
    }

    public static String describe() {
        final RenderTargets targets = targets();

        if (targets == null) {
            return null;
        }

        try {
            final IrisTargetsAccessor at = (IrisTargetsAccessor) targets;
            return String.format("iris %dx%d depthTex=%d colourTargets=%d",
                    at.vira$cachedWidth(), at.vira$cachedHeight(),
                    at.vira$currentDepthTexture(), targets.getRenderTargetCount());
        } catch (final Throwable t) {
            // A read failure becomes part of the description rather than null, so null means only
            // that there are no targets.
            return "iris unreadable: " + t;
        }
    }

    /** The colour texture Iris's final pass last used, or 0 when there is none. */
    public static int finalPassColourTexture() {
        try {
            final Object pipeline = Iris.getPipelineManager().getPipelineNullable();

            if (!(pipeline instanceof IrisRenderingPipeline rendering)) {
                return 0;
            }

            final FinalPassRenderer finalPass = ((IrisPipelineAccessor) rendering).vira$finalPassRenderer();

            // A pipeline without a final pass gives 0, the same as a failure.
            return finalPass == null ? 0
                    : ((IrisFinalPassAccessor) finalPass).vira$lastColorTextureId();
        } catch (final Throwable t) {
            return 0;
        }
    }

    /** The current depth texture of Iris's render targets, or 0 when there is none. */
    public static int depthTexture() {
        final RenderTargets targets = targets();

        if (targets == null) {
            return 0;
        }

        try {
            // A failed read answers 0, the same as having no targets.
            return ((IrisTargetsAccessor) targets).vira$currentDepthTexture();
        } catch (final Throwable t) {
            return 0;
        }
    }
}
