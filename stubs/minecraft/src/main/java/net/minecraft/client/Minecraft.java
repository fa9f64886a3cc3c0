package net.minecraft.client;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.irisshaders.iris.Iris;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

/**
 * Stand-in for Minecraft's client: a GLFW window, the window's own render target and the game renderer. 26.1
 * keeps the main target here, 26.2 and 26.3 on the game renderer.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public Screen screen;
    private RenderTarget mainRenderTarget;
    private final RenderTarget windowTarget;
    private final long window;
    private int readFbo;

    public Minecraft(long window, int width, int height) {
        instance = this;
        this.window = window;
        windowTarget = switch (RenderSystem.VERSION) {
            case "26.1" -> new TextureTarget("Main", width, height, true);
            case "26.2" -> new TextureTarget("Main", width, height, true, GpuFormat.RGBA8_UNORM);
            default -> new TextureTarget("Main", width, height,
                    com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, com.mojang.renderpearl.api.GpuFormat.D32_FLOAT);
        };
        boolean onMinecraft = RenderSystem.VERSION.equals("26.1");
        mainRenderTarget = onMinecraft ? windowTarget : null;
        gameRenderer = new GameRenderer(this, onMinecraft ? null : windowTarget);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this);
    }

    /** Puts the window's own target on screen and swaps. */
    public void present() {
        if (readFbo == 0) readFbo = glGenFramebuffers();
        glBindFramebuffer(GL_READ_FRAMEBUFFER, readFbo);
        glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, windowTarget.getColorTexture().handle(), 0);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
        GlStateManager._clear(GL_COLOR_BUFFER_BIT, false);
        glBlitFramebuffer(0, 0, windowTarget.width, windowTarget.height, 0, 0, windowTarget.width, windowTarget.height,
                GL_COLOR_BUFFER_BIT, GL_NEAREST);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glfwSwapBuffers(window);
        glfwPollEvents();
    }

    /**
     * Tears down at once in this stub; Minecraft's stop only ends the game loop, and the window
     * closes later.
     */
    public void stop() {
        Iris.getPipelineManager().destroyPipeline();
        glfwDestroyWindow(window);
        glfwTerminate();
    }
}
