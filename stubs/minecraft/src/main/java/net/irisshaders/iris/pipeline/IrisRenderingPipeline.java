package net.irisshaders.iris.pipeline;

import static org.lwjgl.opengl.GL30C.*;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.shadows.ShadowCompositeRenderer;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.targets.ClearPass;
import net.irisshaders.iris.targets.RenderTargets;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.irisshaders.iris.mixin.LevelRendererAccessor;

import org.joml.Vector4f;
import org.lwjgl.opengl.ARBClearTexture;

/**
 * Stand-in for Iris's shader pipeline: its targets, shadow targets, clear passes and images. Each frame the world
 * render runs {@link #beginLevelRendering()} (clear images, then clear passes), then the shadow pass.
 */
public class IrisRenderingPipeline {
    private int shadowMapResolution;
    private final Set<GlImage> customImages = new HashSet<>();
    private final GlImage[] clearImages;
    private final RenderTargets renderTargets;
    private final ShadowRenderTargets shadowRenderTargets;
    private final FinalPassRenderer finalPassRenderer;
    private final ShadowRenderer shadowRenderer;
    private final List<ClearPass> clearPasses;
    private int frames;

    IrisRenderingPipeline(int width, int height, int shadowResolution, boolean shadowImage) {
        shadowMapResolution = shadowResolution;
        renderTargets = new RenderTargets(width, height);
        shadowRenderTargets = new ShadowRenderTargets(shadowResolution);
        finalPassRenderer = new FinalPassRenderer(renderTargets.colorTexture());
        GlImage image = shadowImage ? new GlImage("shadowcolorimg", 64) : null;
        if (image != null) customImages.add(image);
        clearImages = image == null ? new GlImage[0] : new GlImage[] {image};
        shadowRenderer = new ShadowRenderer(shadowRenderTargets, new ShadowCompositeRenderer(), image);
        clearPasses = List.of(
                new ClearPass(() -> shadowMapResolution, () -> shadowMapResolution, shadowRenderTargets.framebuffer()),
                new ClearPass(() -> width, () -> height, renderTargets.framebuffer()));
        addGbufferOrShadowSamplers(new SamplerHolder(), new ImageHolder(null), ImmutableSet::of, false, true, false, false);
        addGbufferOrShadowSamplers(new SamplerHolder(), new ImageHolder(image), ImmutableSet::of, true, true, false, false);
        shadowRenderTargets.onFullClear();
    }

    /** Binds the samplers and images a program reads; the stand-in's programs read none beyond the pass's own. */
    private void addGbufferOrShadowSamplers(SamplerHolder samplers, ImageHolder images, Supplier<ImmutableSet<Integer>> flipped,
            boolean isShadowPass, boolean hasGbufferOrShadowSamplers, boolean readExtendedBuffers, boolean readHands) {
    }

    public void beginLevelRendering() {
        frames++;
        for (GlImage image : clearImages) {
            ARBClearTexture.glClearTexImage(image.getId(), 0, GL_RGBA, GL_UNSIGNED_BYTE, new int[1]);
        }
        for (ClearPass pass : clearPasses) pass.execute(new Vector4f(0.0f, 0.0f, 0.0f, 0.0f));
    }

    public void renderShadows(Camera camera) {
        shadowRenderer.renderShadows((LevelRendererAccessor) Minecraft.getInstance().levelRenderer, camera);
    }

    /**
     * Only prints the shadow draw count here, while Iris's destroy also frees the pipeline's
     * render targets, shadow targets and programs.
     */
    void destroy() {
        System.out.println("[Iris] shadow map drawn " + shadowRenderer.drawn() + " times in " + frames + " frames");
    }
}
