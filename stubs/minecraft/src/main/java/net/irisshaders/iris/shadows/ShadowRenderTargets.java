package net.irisshaders.iris.shadows;

import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.textures.GpuTexture;

import net.irisshaders.iris.gl.texture.DepthTexture;

/** Stand-in for Iris's shadow targets: a real GL depth texture of the shadow map's resolution. */
public class ShadowRenderTargets {
    private final int resolution;
    private final DepthTexture depthTexture;
    private final int framebuffer;

    public ShadowRenderTargets(int resolution) {
        this.resolution = resolution;
        depthTexture = new DepthTexture(new GpuTexture(resolution, resolution, true).handle());
        framebuffer = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depthTexture.getTextureId(), 0);
        glDrawBuffer(GL_NONE);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    public int getResolution() {
        return resolution;
    }

    public int framebuffer() {
        return framebuffer;
    }

    /** Swaps the read and write side of a shadow colour target; the stand-in pack has no shadow colour target. */
    public void flip(int target) {
    }

    public void onFullClear() {
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glViewport(0, 0, resolution, resolution);
        glClearDepth(1.0);
        glClear(GL_DEPTH_BUFFER_BIT);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }
}
