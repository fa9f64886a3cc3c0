package net.irisshaders.iris.gl.texture;

/** Stand-in for Iris's depth texture: its GL name. */
public class DepthTexture {
    private final int id;

    public DepthTexture(int id) {
        this.id = id;
    }

    public int getTextureId() {
        return id;
    }
}
