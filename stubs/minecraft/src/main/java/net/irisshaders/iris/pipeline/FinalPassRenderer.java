package net.irisshaders.iris.pipeline;

/** Stand-in for Iris's final pass: the colour texture it last read. */
public class FinalPassRenderer {
    private final int lastColorTextureId;

    FinalPassRenderer(int colorTexture) {
        lastColorTextureId = colorTexture;
    }
}
