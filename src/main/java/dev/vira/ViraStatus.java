package dev.vira;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

/**
 * Checks whether world resolution is currently applied - and if not, <em>why</em>. A change to a problem is
 * logged once.
 */
public final class ViraStatus {

    /** Why World Resolution is currently not applied. */
    public enum Problem {
        /** Applied - no warning. */
        NONE,
        /** Minecraft draws through Vulkan; Vira needs OpenGL. */
        VULKAN,
        /** Iris is installed without Window Resize Fix; shaders would see a wrong-size depth buffer. */
        NEEDS_RESIZE_FIX
    }

    /**
     * Starts as null, so the first call logs any problem, while a first NONE is silent.
     */
    private static Problem last = null;

    private ViraStatus() {
    }

    public static Problem problem() {
        Problem p = compute();
        if (p != last) {
            last = p;
            // Logged only when the problem changes, and a change back to NONE is not logged.
            if (p != Problem.NONE) Vira.LOG.warn("[Vira] world resolution is not applied: {}", describe(p));
        }
        return p;
    }

    private static Problem compute() {
        // Best effort: never let the status itself take the game down.
        try {
            // A main framebuffer without a GL colour texture means the game draws through Vulkan.
            RenderTarget main = Mc.get().mainTarget();
            // The Vulkan check runs before the Iris check, so Vulkan is reported even when Iris
            // lacks the resize fix.
            if (main != null && Mc.get().colorGlId(main) == 0) {
                return Problem.VULKAN;
            }
        } catch (Throwable ignored) {
            // This includes Mc.get() failing on an unsupported version. The Iris check is then
            // skipped as well.
            return Problem.NONE;
        }
        if (MixinGate.irisLoaded() && !MixinGate.irisScaleFixLoaded()) return Problem.NEEDS_RESIZE_FIX;
        return Problem.NONE;
    }

    private static String describe(Problem p) {
        return switch (p) {
            case NONE -> "none";
            // The backend is named only when the message is built, and a failing lookup gives
            // "unknown backend".
            case VULKAN -> "the game is drawing through Vulkan (" + safeBackend() + "); Vira needs OpenGL - Options, Video Settings, Graphics API";
            case NEEDS_RESIZE_FIX -> "Iris is installed without Window Resize Fix (irisscalefix), and without it a shader pack would read a depth buffer of the wrong size";
        };
    }

    private static String safeBackend() {
        try {
            return Mc.get().backend();
        } catch (Throwable t) {
            return "unknown backend";
        }
    }

    /** A status line naming the problem, or {@code null} while applied. */
    public static Component line() {
        // Goes through problem(), so showing the line also logs a change of problem. The three
        // arguments name the menu path to the Graphics API option.
        return switch (problem()) {
            case NONE -> null;
            case VULKAN -> Component.translatable("vira.status.vulkan",
                Component.translatable("options.videoTitle"),
                Component.translatable("options.graphicsApi"),
                Component.translatable("options.graphicsApi.opengl"));
            case NEEDS_RESIZE_FIX -> Component.translatable("vira.status.resizeFix");
        };
    }
}
