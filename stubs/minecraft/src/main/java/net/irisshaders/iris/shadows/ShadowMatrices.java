package net.irisshaders.iris.shadows;

import com.mojang.blaze3d.vertex.PoseStack;

/** Stand-in for Iris's shadow matrices. */
public final class ShadowMatrices {
    private ShadowMatrices() {
    }

    /**
     * The sun's view of geometry given relative to the camera: tilted by the sun angle, and moved by the camera's
     * offset within the shadow interval so the map stays put between interval steps.
     */
    public static void createModelViewMatrix(PoseStack target, float shadowAngle, float intervalSize, float renderDistance,
            double cameraX, double cameraY, double cameraZ, float sunPathRotation, float frameLength) {
        // sunPathRotation is ignored in this stub; Iris turns the sun's path by it.
        target.pose().rotateX((float) Math.toRadians(shadowAngle));
        target.translate(cameraX % intervalSize, cameraY % intervalSize, cameraZ % intervalSize);
    }
}
