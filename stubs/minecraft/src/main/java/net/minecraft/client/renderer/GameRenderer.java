package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Stand-in for Minecraft's game renderer: each frame draws the world, then puts the window's target on screen. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private RenderTarget mainRenderTarget;

    public GameRenderer(Minecraft minecraft, RenderTarget mainRenderTarget) {
        this.minecraft = minecraft;
        this.mainRenderTarget = mainRenderTarget;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void render() {
        mainCamera.tick();
        renderLevel();
        minecraft.present();
    }

    public void renderLevel() {
        minecraft.levelRenderer.renderLevel(mainRenderTarget != null ? mainRenderTarget : minecraft.getMainRenderTarget(), mainCamera);
    }
}
