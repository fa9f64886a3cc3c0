package net.irisshaders.iris.shadows;

import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.gl.image.GlImage;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.Shaders;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBClearTexture;

/**
 * Stand-in for Iris's shadow renderer: draws a few casters (flat squares at several heights) into the shadow depth
 * texture from the sun's view, writes the pack's custom image if it has one, flips the targets and runs the shadow
 * composite. It counts the draws that really ran.
 */
public class ShadowRenderer {
    public static final Matrix4f MODELVIEW = new Matrix4f();
    public static final Matrix4f PROJECTION = new Matrix4f();

    /** Casters: x, z, size, height. */
    private static final float[][] CASTERS = {
        {-6, -6, 4, 70}, {2, -3, 6, 66}, {-4, 4, 3, 74}, {8, 6, 5, 68}, {16, -2, 4, 72}, {24, 3, 6, 65},
    };

    private final ShadowRenderTargets targets;
    private final ShadowCompositeRenderer compositeRenderer;
    private final GlImage image;
    private int program;
    private int vao;
    private int drawn;

    public ShadowRenderer(ShadowRenderTargets targets, ShadowCompositeRenderer compositeRenderer, GlImage image) {
        this.targets = targets;
        this.compositeRenderer = compositeRenderer;
        this.image = image;
    }

    public void renderShadows(LevelRendererAccessor level, Camera playerCamera) {
        Vec3 camera = playerCamera.getPosition();
        PoseStack pose = new PoseStack();
        ShadowMatrices.createModelViewMatrix(pose, 30.0f, 2.0f, 32.0f, camera.x, camera.y, camera.z, 0.0f, 0.0f);
        MODELVIEW.set(pose.pose());
        PROJECTION.setOrtho(-32.0f, 32.0f, -32.0f, 32.0f, -64.0f, 64.0f);
        if (program == 0) {
            program = Shaders.program(
                    "uniform mat4 shadow; uniform vec3 camera; uniform vec4 caster;"
                    + "void main() { vec3 p = vec3(caster.x + ((gl_VertexID & 1) == 0 ? 0.0 : caster.z), caster.w,"
                    + " caster.y + ((gl_VertexID & 2) == 0 ? 0.0 : caster.z)); gl_Position = shadow * vec4(p - camera, 1.0); }",
                    "void main() { }");
            vao = glGenVertexArrays();
        }
        float[] matrix = new float[16];
        new Matrix4f(PROJECTION).mul(MODELVIEW).get(matrix);
        glBindFramebuffer(GL_FRAMEBUFFER, targets.framebuffer());
        glViewport(0, 0, targets.getResolution(), targets.getResolution());
        glEnable(GL_DEPTH_TEST);
        glUseProgram(program);
        glBindVertexArray(vao);
        glUniformMatrix4fv(glGetUniformLocation(program, "shadow"), false, matrix);
        glUniform3f(glGetUniformLocation(program, "camera"), (float) camera.x, (float) camera.y, (float) camera.z);
        for (float[] c : CASTERS) {
            glUniform4f(glGetUniformLocation(program, "caster"), c[0], c[1], c[2], c[3]);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        }
        glDisable(GL_DEPTH_TEST);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        // This stub fills the image with every bit set from the CPU, while in Iris a custom image
        // is written by the shader pack's own programs.
        if (image != null) ARBClearTexture.glClearTexImage(image.getId(), 0, GL_RGBA, GL_UNSIGNED_BYTE, new int[] {-1});
        targets.flip(0);
        compositeRenderer.renderAll();
        drawn++;
    }

    public int drawn() {
        return drawn;
    }
}
