package net.irisshaders.iris.gl.image;

import static org.lwjgl.opengl.GL30C.*;

import java.nio.ByteBuffer;

/** Stand-in for an Iris custom image: a named RGBA8 GL texture. */
public class GlImage {
    private final String name;
    private final int id;

    public GlImage(String name, int size) {
        this.name = name;
        id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, size, size, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
