package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;

/** Stand-in for Minecraft's GL state manager: the clear that the stand-in client uses. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _clear(int mask, boolean checkErrors) {
        GL11C.glClear(mask);
    }
}
