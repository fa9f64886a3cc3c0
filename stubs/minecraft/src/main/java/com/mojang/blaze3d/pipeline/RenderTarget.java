package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

/**
 * Stand-in for Minecraft's render target: a colour and a depth texture of one size. It carries the format fields
 * of 26.2 ({@code format}) and 26.3 ({@code colorFormat}, {@code depthFormat}); each family's constructor of
 * {@link TextureTarget} fills its own.
 */
public abstract class RenderTarget {
    public int width;
    public int height;
    private final boolean useDepth;
    private final GpuFormat format;
    private final com.mojang.renderpearl.api.GpuFormat colorFormat;
    private final com.mojang.renderpearl.api.GpuFormat depthFormat;
    private GpuTexture colorTexture;
    private GpuTexture depthTexture;

    protected RenderTarget(int width, int height, boolean useDepth, GpuFormat format,
            com.mojang.renderpearl.api.GpuFormat colorFormat, com.mojang.renderpearl.api.GpuFormat depthFormat) {
        this.useDepth = useDepth;
        this.format = format;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
        createBuffers(width, height);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = null;
        depthTexture = null;
    }

    private void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        colorTexture = RenderSystem.getDevice().createTexture(width, height, false);
        depthTexture = useDepth ? RenderSystem.getDevice().createTexture(width, height, true) : null;
    }
}
