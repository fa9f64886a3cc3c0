package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL11C;

/**
 * Stand-in for Minecraft's render system. The family is told by the marker classes present, as the real jars of
 * each version differ; 26.2 and 26.3 draw through Vulkan when the run asks for it ({@code stub.vulkan}).
 */
public final class RenderSystem {
    public static final String VERSION = present("com.mojang.renderpearl.backend.opengl.GlTexture") ? "26.3"
            : present("com.mojang.blaze3d.vulkan.VulkanBackend") ? "26.2" : "26.1";
    public static final boolean VULKAN = Boolean.getBoolean("stub.vulkan") && !VERSION.equals("26.1");

    private static GpuDevice device;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        if (device == null) device = new GpuDevice();
        return device;
    }

    public static String getBackendDescription() {
        String gpu = GL11C.glGetString(GL11C.GL_RENDERER);
        return VULKAN ? "Vulkan 1.3 on " + gpu : "OpenGL " + GL11C.glGetString(GL11C.GL_VERSION) + " on " + gpu;
    }

    private static boolean present(String name) {
        return RenderSystem.class.getClassLoader().getResource(name.replace('.', '/') + ".class") != null;
    }
}
