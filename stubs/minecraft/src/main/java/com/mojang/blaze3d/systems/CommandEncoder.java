package com.mojang.blaze3d.systems;

import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.textures.GpuTexture;

import org.joml.Vector4f;

/** Stand-in for Minecraft's command encoder: clears textures through a framebuffer of its own. */
public final class CommandEncoder {
    private static int fbo;

    /** 26.1: the colour as ARGB. */
    public void clearColorAndDepthTextures(GpuTexture colour, int argb, GpuTexture depth, double clearDepth) {
        clear(colour, new float[] {(argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f},
                depth, clearDepth);
    }

    /** 26.2, 26.3. */
    public void clearColorAndDepthTextures(GpuTexture colour, Vector4f rgba, GpuTexture depth, double clearDepth) {
        clear(colour, new float[] {rgba.x, rgba.y, rgba.z, rgba.w}, depth, clearDepth);
    }

    private static void clear(GpuTexture colour, float[] rgba, GpuTexture depth, double clearDepth) {
        int previous = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        if (fbo == 0) fbo = glGenFramebuffers();
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, fbo);
        glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colour.handle(), 0);
        glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depth == null ? 0 : depth.handle(), 0);
        glClearBufferfv(GL_COLOR, 0, rgba);
        if (depth != null) glClearBufferfv(GL_DEPTH, 0, new float[] {(float) clearDepth});
        glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previous);
    }
}
