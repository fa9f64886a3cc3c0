/*
 * Implements the Mc hooks for the 26.3 family on top of the game renderer and the render device.
 * It reads the game renderer's main render target and replaces it through a mixin accessor. It
 * builds off-screen world targets that copy another target's formats and clears targets before
 * use. It also exposes a target's OpenGL texture name, the options screen and the backend
 * description.
 */
package dev.vira.mc.v263;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.vira.Mc;
import dev.vira.mixin.v263.MainTargetAccessor;
import dev.vira.mixin.v263.RenderTargetAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Vector4f;

/** Version-specific hooks for the 26.3 family. */
public final class Bridge implements Mc {
    /**
     * Shared by every clear call and never modified here; all four components are zero, so cleared
     * colour is fully transparent black.
     */
    private static final Vector4f TRANSPARENT = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);

    @Override
    public String family() {
        return "26.3";
    }

    @Override
    public RenderTarget mainTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }

    @Override
    public void setMainTarget(RenderTarget target) {
        ((MainTargetAccessor)Minecraft.getInstance().gameRenderer).vira$setMainRenderTarget(target);
    }

    @Override
    public RenderTarget createWorldTarget(RenderTarget matching, int width, int height) {
        // Any RenderTarget can be cast, because the accessor mixin is applied to RenderTarget
        // itself.
        RenderTargetAccessor main = (RenderTargetAccessor)matching;
        GpuFormat colour = main.vira$colorFormat();
        GpuFormat depth = main.vira$depthFormat();
        // A null format on the matching target falls back to RGBA8_UNORM colour and D32_FLOAT
        // depth, so the new target always gets both attachments.
        return new TextureTarget(
                "Vira world",
                width,
                height,
                colour != null ? colour : GpuFormat.RGBA8_UNORM,
                depth != null ? depth : GpuFormat.D32_FLOAT);
    }

    @Override
    public void clear(RenderTarget target) {
        // Colour to fully transparent, depth to the far plane.
        RenderSystem.getDevice()
                .createCommandEncoder()
                .clearColorAndDepthTextures(target.getColorTexture(), TRANSPARENT, target.getDepthTexture(), 1.0);
    }

    @Override
    public int colorGlId(RenderTarget target) {
        // Yields 0 when the colour texture is not an OpenGL texture, including when it is null,
        // because instanceof is false for null.
        return (Object)target.getColorTexture() instanceof GlTexture texture ? texture.glId() : 0;
    }

    @Override
    public Screen optionsScreen(Screen parent) {
        return new ViraOptionsScreen(parent);
    }

    @Override
    public String backend() {
        return RenderSystem.getBackendDescription();
    }
}
