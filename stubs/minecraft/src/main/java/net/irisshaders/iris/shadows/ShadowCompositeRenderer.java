package net.irisshaders.iris.shadows;

/** Stand-in for Iris's shadow composite passes; the stand-in pack has none. */
public class ShadowCompositeRenderer {
    public void renderAll() {
    }
}
