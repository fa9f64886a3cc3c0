package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's pose stack: one matrix. */
public class PoseStack {
    private final Matrix4f pose = new Matrix4f();

    public Matrix4f pose() {
        return pose;
    }

    public void translate(double x, double y, double z) {
        pose.translate((float) x, (float) y, (float) z);
    }
}
