package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for the GL texture of Minecraft 26.1 and 26.2; its presence marks those families. */
public class GlTexture extends GpuTexture {
    public GlTexture(int width, int height, boolean depth) {
        super(width, height, depth);
    }

    public int glId() {
        return handle();
    }
}
