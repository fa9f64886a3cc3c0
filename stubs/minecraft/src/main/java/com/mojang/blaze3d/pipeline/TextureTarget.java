package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

/** Stand-in for Minecraft's texture render target, with the constructor of each family. */
public class TextureTarget extends RenderTarget {
    /** 26.1. */
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(width, height, useDepth, null, null, null);
    }

    /** 26.2: the colour format. */
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(width, height, useDepth, format, null, null);
    }

    /** 26.3: colour and depth formats. */
    public TextureTarget(String label, int width, int height,
            com.mojang.renderpearl.api.GpuFormat colorFormat, com.mojang.renderpearl.api.GpuFormat depthFormat) {
        super(width, height, depthFormat != null, null, colorFormat, depthFormat);
    }
}
