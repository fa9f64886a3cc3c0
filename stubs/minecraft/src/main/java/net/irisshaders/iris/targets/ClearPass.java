package net.irisshaders.iris.targets;

import static org.lwjgl.opengl.GL30C.*;

import java.util.function.IntSupplier;

import org.joml.Vector4f;

/** Stand-in for Iris's clear pass: clears a framebuffer's colour and depth within its viewport. */
public class ClearPass {
    private final IntSupplier viewportX;
    private final IntSupplier viewportY;
    private final int framebuffer;

    public ClearPass(IntSupplier viewportX, IntSupplier viewportY, int framebuffer) {
        this.viewportX = viewportX;
        this.viewportY = viewportY;
        this.framebuffer = framebuffer;
    }

    public void execute(Vector4f color) {
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glViewport(0, 0, viewportX.getAsInt(), viewportY.getAsInt());
        glClearColor(color.x, color.y, color.z, color.w);
        glClearDepth(1.0);
        // This stub always clears both colour and depth, while Iris's clear pass takes its buffer
        // bits from its own clear flags.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }
}
