package net.irisshaders.iris.gl.image;

import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for an Iris custom image: a named RGBA8 GL texture. */
public class GlImage {
    private final String name;
    private final int id;

    public GlImage(String name, int size) {
        this.name = name;
        id = new GpuTexture(size, size, false).handle();
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
