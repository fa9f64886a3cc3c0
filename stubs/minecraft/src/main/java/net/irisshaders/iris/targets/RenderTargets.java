package net.irisshaders.iris.targets;

import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for Iris's render targets: one colour target and the depth texture, of the screen's size. */
public class RenderTargets {
    private final GpuTexture color;
    private final GpuTexture depth;
    private final int framebuffer;
    private int currentDepthTexture;
    private int cachedWidth;
    private int cachedHeight;

    public RenderTargets(int width, int height) {
        color = new GpuTexture(width, height, false);
        depth = new GpuTexture(width, height, true);
        currentDepthTexture = depth.handle();
        cachedWidth = width;
        cachedHeight = height;
        framebuffer = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, color.handle(), 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depth.handle(), 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * This stub always returns one, while Iris's render targets report as many colour targets as
     * the pipeline holds.
     */
    public int getRenderTargetCount() {
        return 1;
    }

    public int colorTexture() {
        return color.handle();
    }

    public int framebuffer() {
        return framebuffer;
    }
}
