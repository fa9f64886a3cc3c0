package com.mojang.renderpearl.api;

/** Stand-in for Minecraft 26.3's texture format enum (renderpearl): the formats the run uses. */
public enum GpuFormat {
    RGBA8_UNORM,
    D32_FLOAT
}
