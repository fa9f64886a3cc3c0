package com.mojang.renderpearl.backend.opengl;

import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for the GL texture of Minecraft 26.3 (renderpearl); its presence marks that family. */
public class GlTexture extends GpuTexture {
    public GlTexture(int width, int height, boolean depth) {
        super(width, height, depth);
    }

    public int glId() {
        return handle();
    }
}
