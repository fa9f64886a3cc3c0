package net.minecraft.client.renderer;

import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.Camera;

/**
 * Stand-in for Minecraft's level renderer: a plain world of coloured areas at several depths, which shift as the
 * camera moves. With Iris and a shader pack, Iris's level rendering and shadow pass run first.
 */
public class LevelRenderer implements LevelRendererAccessor {
    /** The areas: x0, y0, x1, y1 (clip space), depth, red, green, blue. */
    private static final float[][] AREAS = {
        {-1.0f, -1.0f, 1.0f, -0.1f, 0.9f, 0.25f, 0.60f, 0.20f},
        {-0.8f, -0.6f, -0.1f, 0.5f, 0.5f, 0.85f, 0.15f, 0.10f},
        {-0.3f, -0.7f, 0.4f, 0.1f, 0.4f, 0.15f, 0.25f, 0.85f},
        {0.2f, -0.3f, 0.9f, 0.8f, 0.6f, 0.95f, 0.85f, 0.20f},
    };

    private RenderTarget entityTarget;
    private int program;
    private int vao;
    private int fbo;

    public void renderLevel(RenderTarget target, Camera camera) {
        // Minecraft's own LevelRenderer makes no call into Iris; this stub prepares the Iris
        // pipeline and runs its level start and shadow pass itself, before drawing anything.
        IrisRenderingPipeline iris = Iris.getPipelineManager().preparePipeline(target.width, target.height);
        if (iris != null) {
            iris.beginLevelRendering();
            iris.renderShadows(camera);
        }
        if (program == 0) {
            program = Shaders.program(
                    "uniform vec4 rect; uniform float depth;"
                    + "void main() { gl_Position = vec4((gl_VertexID & 1) == 0 ? rect.x : rect.z, (gl_VertexID & 2) == 0 ? rect.y : rect.w, depth * 2.0 - 1.0, 1.0); }",
                    "uniform vec3 colour; out vec4 result; void main() { result = vec4(colour, 1.0); }");
            vao = glGenVertexArrays();
            fbo = glGenFramebuffers();
        }
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, target.getColorTexture().handle(), 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, target.getDepthTexture().handle(), 0);
        glViewport(0, 0, target.width, target.height);
        glClearColor(0.45f, 0.65f, 0.95f, 1.0f);
        glClearDepth(1.0);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glEnable(GL_DEPTH_TEST);
        glUseProgram(program);
        glBindVertexArray(vao);
        float shift = (float) (0.15 * Math.sin(camera.getPosition().x));
        for (float[] a : AREAS) {
            float s = a == AREAS[0] ? 0.0f : shift;
            glUniform4f(glGetUniformLocation(program, "rect"), a[0] + s, a[1], a[2] + s, a[3]);
            glUniform1f(glGetUniformLocation(program, "depth"), a[4]);
            glUniform3f(glGetUniformLocation(program, "colour"), a[5], a[6], a[7]);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        }
        glDisable(GL_DEPTH_TEST);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }
}
