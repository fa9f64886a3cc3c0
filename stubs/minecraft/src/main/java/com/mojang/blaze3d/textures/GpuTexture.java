package com.mojang.blaze3d.textures;

import static org.lwjgl.opengl.GL30C.*;

import java.nio.ByteBuffer;

/**
 * Stand-in for Minecraft's GPU texture: a real GL texture, RGBA8 colour or 32-bit float depth. The family's
 * GlTexture subclass is what shows the mod a GL id; drawing through Vulkan the stand-in hands out this plain
 * class, whose id only the stand-in itself uses.
 */
public class GpuTexture {
    private final int id;

    public GpuTexture(int width, int height, boolean depth) {
        id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        if (depth) {
            glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT32F, width, height, 0, GL_DEPTH_COMPONENT, GL_FLOAT, (ByteBuffer) null);
        } else {
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
        }
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /** The GL name, for the stand-in's own drawing. */
    public int handle() {
        return id;
    }

    public void close() {
        glDeleteTextures(id);
    }
}
