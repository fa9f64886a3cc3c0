/*
 * Adapts Vira's version-neutral Mc interface to the Minecraft 26.2 client. The main render target
 * lives on the game renderer, so both reading and replacing it go through gameRenderer, using a
 * mixin accessor for the write. World targets copy the main target's color format through a second
 * accessor and get a depth buffer. The class also clears targets to transparent black, exposes a
 * target's OpenGL texture id, and builds the options screen, keeping no state beyond the shared
 * clear color.
 */
package dev.vira.mc.v262;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.vira.Mc;
import dev.vira.mixin.v262.MainTargetAccessor;
import dev.vira.mixin.v262.RenderTargetAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Vector4f;

/** {@link Mc} for the Minecraft 26.2 family. */
public final class Bridge implements Mc {
    /** Clear color: fully transparent black. */
    private static final Vector4f TRANSPARENT = new Vector4f(0.0f, 0.0f, 0.0f, 0.0f);

    @Override
    public String family() {
        return "26.2";
    }

    @Override
    public RenderTarget mainTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }

    @Override
    public void setMainTarget(final RenderTarget target) {
        ((MainTargetAccessor) Minecraft.getInstance().gameRenderer).vira$setMainRenderTarget(target);
    }

    @Override
    public RenderTarget createWorldTarget(final RenderTarget main, final int width, final int height) {
        // Reuse the main target's color format, falling back to RGBA8 when it has none.
        final var format = ((RenderTargetAccessor) main).vira$format();
        // The true argument requests a depth texture, which clear depends on. The width and height
        // come from the caller, so a scaled world target can be smaller than main while keeping
        // its format.
        return new TextureTarget("Vira world", width, height, true,
            format != null ? format : GpuFormat.RGBA8_UNORM);
    }

    @Override
    public void clear(final RenderTarget target) {
        // Every clear passes the same TRANSPARENT vector and sets depth to 1.0, the far end of the
        // default depth range, so the next world pass starts from an empty, fully transparent
        // target.
        RenderSystem.getDevice().createCommandEncoder()
            .clearColorAndDepthTextures(target.getColorTexture(), TRANSPARENT, target.getDepthTexture(), 1.0);
    }

    @Override
    public int colorGlId(final RenderTarget target) {
        // 0 is the fallback when the color texture is not an OpenGL texture; OpenGL never hands
        // out 0 as a texture name.
        return target.getColorTexture() instanceof GlTexture glTexture ? glTexture.glId() : 0;
    }

    @Override
    public Screen optionsScreen(final Screen parent) {
        return new ViraOptionsScreen(parent);
    }

    @Override
    public String backend() {
        return RenderSystem.getBackendDescription();
    }
}
