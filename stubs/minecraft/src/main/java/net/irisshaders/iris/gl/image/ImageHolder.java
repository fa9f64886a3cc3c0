package net.irisshaders.iris.gl.image;

/** Stand-in for the images bound to an Iris program: at most one here. */
public class ImageHolder {
    private final GlImage image;

    public ImageHolder(GlImage image) {
        this.image = image;
    }

    public boolean hasImage(String name) {
        return image != null && image.getName().equals(name);
    }
}
