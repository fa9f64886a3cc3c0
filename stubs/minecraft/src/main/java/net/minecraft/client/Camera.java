package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's camera: it drifts a little each frame, a block every 20 frames along x. */
public class Camera {
    private Vec3 position = new Vec3(0.5, 64.0, 0.5);

    public Vec3 getPosition() {
        return position;
    }

    public void tick() {
        position = new Vec3(position.x + 0.05, position.y, position.z + 0.01);
    }
}
