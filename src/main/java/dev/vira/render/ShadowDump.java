package dev.vira.render;

import dev.vira.Vira;
import dev.vira.ViraConfig;
import dev.vira.mixin.iris.IrisPipelineAccessor;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30C;

/**
 * Writes Iris's shadow depth buffer to a PNG under {@code screenshots}, with a log line saying
 * how much of it is occupied and what depth range it holds.
 *
 * Triggers on the rising edge of the dump switch, ten frames later.
 */
public final class ShadowDump {
    private static boolean previousFlag = false;
    /**
     * -1 means idle; any other value is the number of ticks left until the dump.
     */
    private static int countdown = -1;

    private ShadowDump() {}

    /** Called every frame. */
    public static void tick() {
        final boolean dumpShadow = ViraConfig.dumpShadow();

        // Only the off-to-on change arms the dump. Holding the switch on dumps once, and it must
        // go off and on again for another.
        if (dumpShadow && !previousFlag) {
            countdown = 10;
        }

        previousFlag = dumpShadow;

        if (countdown < 0) {
            return;
        }

        // The arming tick already counts, since 10 becomes 9 at once. The dump therefore runs on
        // the tenth tick, including the one that saw the edge.
        if (--countdown != 0) {
            return;
        }

        countdown = -1;
        dump();
    }

    private static void dump() {
        final int source;
        final int resolution;

        try {
            final Object pipeline = Iris.getPipelineManager().getPipelineNullable();

            if (!(pipeline instanceof IrisRenderingPipeline rendering)) {
                Vira.LOG.warn("[Vira] no shader pipeline, so there is no shadow map to dump");
                return;
            }

            final ShadowRenderTargets targets = ((IrisPipelineAccessor) rendering).vira$shadowTargets();

            if (targets == null) {
                Vira.LOG.warn("[Vira] the pipeline has no shadow targets");
                return;
            }

            source = targets.getDepthTexture().getTextureId();
            resolution = targets.getResolution();
        } catch (final Throwable t) {
            Vira.LOG.warn("[Vira] no shadow targets to dump: {}", t.toString());
            return;
        }

        // A missing texture or a non-positive size ends quietly, without a log line.
        if (source == 0 || resolution <= 0) {
            return;
        }

        /*
         * Attach the depth texture to a scratch framebuffer of our own, with no colour buffers,
         * and read the depth component back as floats.
         */
        int scratch = 0;

        try {
            scratch = GL30C.glGenFramebuffers();
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, scratch);
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT,
                    GL30C.GL_TEXTURE_2D, source, 0);
            // There is no colour attachment, so the draw and read buffers are set to none.
            // Completeness then rests on the depth attachment alone.
            GL30C.glDrawBuffer(GL30C.GL_NONE);
            GL30C.glReadBuffer(GL30C.GL_NONE);

            final int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);

            if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                Vira.LOG.warn("[Vira] shadow scratch framebuffer incomplete: 0x{}", Integer.toHexString(status));
                return;
            }

            // This needs resolution squared floats, twice over: 2048 gives 4,194,304 floats, 16 MB
            // in the direct buffer and another 16 MB in the array.
            final FloatBuffer buffer = BufferUtils.createFloatBuffer(resolution * resolution);
            GL30C.glReadPixels(0, 0, resolution, resolution, GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT, buffer);

            final float[] depths = new float[resolution * resolution];
            buffer.get(depths);

            // A worldScale of 0.75 becomes 75 in the file name.
            write(depths, resolution, (int) Math.round(ViraConfig.worldScale() * 100.0));
        } catch (final Throwable t) {
            Vira.LOG.warn("[Vira] could not dump the shadow map: {}", t.toString());
        } finally {
            try {
                // This always ends with framebuffer 0 bound, not whatever was bound before the
                // dump.
                GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);

                if (scratch != 0) {
                    GL30C.glDeleteFramebuffers(scratch);
                }
            } catch (final Throwable t) {
            }
        }
    }

    /** Encodes and writes the image on a thread of its own, off the render thread. */
    private static void write(final float[] depths, final int resolution, final int scalePercent) {
        final Thread writer = new Thread(() -> {
            try {
                /*
                 * Normalising to what is actually in there, and not to a fixed range, so that
                 * small depth differences stay visible.
                 */
                float nearest = 1.0F;
                float farthest = 0.0F;
                int written = 0;

                for (final float depth : depths) {
                    // Only depths below 0.99999 count as occupied, and only they shape the range.
                    if (depth < 0.99999F) {
                        written++;
                        nearest = Math.min(nearest, depth);
                        farthest = Math.max(farthest, depth);
                    }
                }

                // With nothing occupied, nearest stays 1 and farthest 0, the range clamps to 1e-6,
                // and every pixel is white. With values from 0.4 to 0.6, a depth of 0.5 gets shade
                // 127.
                final float range = Math.max(1.0E-6F, farthest - nearest);
                final BufferedImage image = new BufferedImage(resolution, resolution,
                        BufferedImage.TYPE_INT_RGB);

                for (int y = 0; y < resolution; y++) {
                    for (int x = 0; x < resolution; x++) {

                        /* flipped: image rows run top-down, texture rows bottom-up */
                        final float depth = depths[(resolution - 1 - y) * resolution + x];

                        /*
                         * The clear depth, and nothing else, is drawn pure white. 254 is the top
                         * of the ramp on purpose, so that no real reading can round up to the
                         * colour that means empty.
                         */
                        final int shade = depth >= 0.99999F ? 255
                                : Math.max(0, Math.min(254, Math.round((depth - nearest) / range * 254.0F)));

                        image.setRGB(x, y, (shade << 16) | (shade << 8) | shade);
                    }
                }

                // The path is relative to the working directory. A later dump with the same
                // resolution and scale overwrites this file.
                final Path output = Paths.get("screenshots",
                        "vira-shadowmap-" + resolution + "-scale" + scalePercent + ".png");

                Files.createDirectories(output.getParent());
                ImageIO.write(image, "png", output.toFile());

                Vira.LOG.info("[Vira] shadow map dumped to {} - {}x{}, {}% of it occupied, "
                                + "depth range {} to {}",
                        output.toAbsolutePath(), resolution, resolution,
                        Math.round(100.0D * written / depths.length), nearest, farthest);
            } catch (final Throwable t) {
                Vira.LOG.warn("[Vira] could not write the shadow map: {}", t.toString());
            }
        }, "Vira shadow dump writer");

        /* a dump in progress must never be the thing that keeps the JVM alive */
        writer.setDaemon(true);
        writer.start();
    }
}
