package com.mojang.blaze3d;

/** Stand-in for Minecraft 26.2's texture format enum: the formats the run uses. */
public enum GpuFormat {
    RGBA8_UNORM,
    D32_FLOAT
}
