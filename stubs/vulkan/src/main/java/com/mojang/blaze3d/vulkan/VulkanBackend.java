package com.mojang.blaze3d.vulkan;

/** Stand-in for Minecraft 26.2's Vulkan backend. Only its presence is read: it marks the 26.2 family. */
public final class VulkanBackend {
    private VulkanBackend() {
    }
}
