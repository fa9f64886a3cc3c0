/*
 * Adapts Vira's version-neutral Mc interface to the Minecraft 26.1 client. The main render target
 * is read from the Minecraft singleton and replaced through a mixin accessor on that same object.
 * The class also creates offscreen world targets with a depth buffer, clears them, exposes a
 * target's OpenGL texture id, and builds the options screen, keeping no state of its own.
 */
package dev.vira.mc.v261;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.vira.Mc;
import dev.vira.mixin.v261.MainTargetAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** {@link Mc} for the Minecraft 26.1 family. */
public final class Bridge implements Mc {
    @Override
    public String family() {
        return "26.1";
    }

    @Override
    public RenderTarget mainTarget() {
        return Minecraft.getInstance().getMainRenderTarget();
    }

    @Override
    public void setMainTarget(final RenderTarget target) {
        ((MainTargetAccessor) Minecraft.getInstance()).vira$setMainRenderTarget(target);
    }

    @Override
    public RenderTarget createWorldTarget(final RenderTarget main, final int width, final int height) {
        // The main argument is not read here; the trailing true requests a depth texture, which
        // clear depends on.
        return new TextureTarget("Vira world", width, height, true);
    }

    @Override
    public void clear(final RenderTarget target) {
        // Color is cleared with the packed value 0 and depth to 1.0, the far end of the default
        // depth range, so the next world pass starts empty.
        RenderSystem.getDevice().createCommandEncoder()
            .clearColorAndDepthTextures(target.getColorTexture(), 0, target.getDepthTexture(), 1.0);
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
