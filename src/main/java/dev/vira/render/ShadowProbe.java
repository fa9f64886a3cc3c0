/*
 * Given a flag saying whether the caller's frame skipped shadow drawing, this code finds the
 * active Iris pipeline's shadow targets through an accessor mixin. It attaches their depth texture
 * to a temporary framebuffer, reads seven depth texels near the map's centre, and logs them along
 * with the framebuffer status. A shared counter caps the session at eight probes, and a failed
 * lookup ends probing at once.
 */
package dev.vira.render;

import dev.vira.Vira;
import dev.vira.ViraConfig;
import dev.vira.mixin.iris.IrisPipelineAccessor;

import java.nio.FloatBuffer;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30C;

/**
 * Diagnostic: reads a few depth values from the Iris shadow map and logs them, flagging a map
 * that holds only the far plane. Limited to a few samples.
 */
public final class ShadowProbe {

    /**
     * Probes made so far, shared by every call; once it reaches 8, sample does nothing.
     */
    private static int taken = 0;

    private ShadowProbe() {}

    public static void sample(boolean skipThisFrame) {
        if (!ViraConfig.shadowProbe() || taken >= 8) return;

        int depthTex;
        int res;
        try {
            Object p = Iris.getPipelineManager().getPipelineNullable();
            // Returns quietly when no pipeline is loaded or it isn't an Iris rendering pipeline,
            // so such calls don't count toward the limit.
            if (!(p instanceof IrisRenderingPipeline rp)) return;
            ShadowRenderTargets st = ((IrisPipelineAccessor) rp).vira$shadowTargets();
            if (st == null) return;
            depthTex = st.getDepthTexture().getTextureId();
            res = st.getResolution();
        } catch (Throwable t) {
            Vira.LOG.warn("[Vira] no shadow targets to read: {}", t.toString());
            // Stop probing after a failure.
            taken = 8;
            return;
        }
        // A zero id means there is no texture, so nothing is read and the probe isn't counted.
        if (depthTex == 0) return;

        // Counted before reading, so a probe whose GL read throws still uses up one of the eight.
        taken++;
        int fbo = 0;
        try {
            fbo = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT,
                    GL30C.GL_TEXTURE_2D, depthTex, 0);
            // The framebuffer has no colour attachment, so colour draw and read buffers are
            // switched off.
            GL30C.glDrawBuffer(GL30C.GL_NONE);
            GL30C.glReadBuffer(GL30C.GL_NONE);
            // The status is only logged, and the reads go ahead whatever it is.
            int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);

            FloatBuffer one = BufferUtils.createFloatBuffer(1);
            StringBuilder sb = new StringBuilder();
            int farHits = 0;
            double[][] uvs = {
                    {0.5, 0.5}, {0.35, 0.5}, {0.65, 0.5}, {0.5, 0.35},
                    {0.5, 0.65}, {0.42, 0.58}, {0.58, 0.42}
            };
            for (double[] uv : uvs) {
                // UVs become texel coordinates by truncation: with res 2048, u 0.35 gives 716.8,
                // so x is 716.
                int x = (int) (res * uv[0]);
                int y = (int) (res * uv[1]);
                // Resets the buffer position so each read lands at index 0.
                one.clear();
                GL30C.glReadPixels(x, y, 1, 1, GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT, one);
                float d = one.get(0);
                // Depth at (or next to) 1.0 is the far plane, i.e. nothing drawn there.
                if (d >= 0.99999f) farHits++;
                sb.append(String.format("%.5f ", d));
            }
            Vira.LOG.info("[Vira] shadow map on a {} frame ({}x{}, tex {}, fbo 0x{}): {} {}",
                    skipThisFrame ? "SKIPPED" : "DRAWN", res, res, depthTex,
                    Integer.toHexString(status),
                    sb, farHits == uvs.length ? "  <-- EMPTY (all far plane)" : "");
        } catch (Throwable t) {
            Vira.LOG.warn("[Vira] could not read the shadow map: {}", t.toString());
        } finally {
            try {
                // Runs whether or not reading succeeded, leaving the default framebuffer bound;
                // fbo stays 0 if generation threw, so nothing is deleted then.
                GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
                if (fbo != 0) GL30C.glDeleteFramebuffers(fbo);
            } catch (Throwable ignored) {}
        }
    }
}
