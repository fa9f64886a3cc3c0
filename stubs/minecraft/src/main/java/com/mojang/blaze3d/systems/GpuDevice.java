package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

import java.lang.reflect.Constructor;

/**
 * Stand-in for Minecraft's GPU device: makes textures, as the family's GlTexture class when drawing through
 * OpenGL, and command encoders.
 */
public final class GpuDevice {
    private final Constructor<?> glTexture;

    GpuDevice() {
        String name = RenderSystem.VERSION.equals("26.3") ? "com.mojang.renderpearl.backend.opengl.GlTexture"
                : "com.mojang.blaze3d.opengl.GlTexture";
        try {
            glTexture = RenderSystem.VULKAN ? null
                    : Class.forName(name, true, GpuDevice.class.getClassLoader()).getConstructor(int.class, int.class, boolean.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no " + name + " for Minecraft " + RenderSystem.VERSION, e);
        }
    }

    public GpuTexture createTexture(int width, int height, boolean depth) {
        if (glTexture == null) return new GpuTexture(width, height, depth);
        try {
            return (GpuTexture) glTexture.newInstance(width, height, depth);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
