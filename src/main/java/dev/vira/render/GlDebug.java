package dev.vira.render;

import dev.vira.Vira;
import dev.vira.ViraConfig;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLDebugMessageCallback;

/**
 * Turns the driver's own complaints on while the GL debug switch is set, and keeps them quiet:
 * at most 20 messages are printed over the whole run, each with the Java stack that caused it,
 * and the callback is removed again once the budget is spent or the switch is turned off.
 */
public final class GlDebug {
    private static boolean installed = false;
    /** A lifetime budget, not a per-install one. */
    private static int printed = 0;

    /** Freed on uninstall. */
    private static GLDebugMessageCallback callback;

    private GlDebug() {}

    /** Cheap when the answer has not changed. */
    public static void tick() {
        // Once 20 messages are printed, the next tick sees want as false and removes the callback
        // even with the switch still on.
        final boolean want = ViraConfig.debugGl() && printed < 20;

        if (want == installed) {
            return;
        }

        if (want) {
            install();
        } else {
            uninstall();
        }
    }

    private static void install() {

        try {

            /* synchronous, so the message is delivered on the call that caused it */
            GL11C.glEnable(GL43C.GL_DEBUG_OUTPUT);
            GL11C.glEnable(GL43C.GL_DEBUG_OUTPUT_SYNCHRONOUS);

            // An LWJGL callback must be freed explicitly, so it is held here until uninstall frees
            // it.
            callback = GLDebugMessageCallback.create((source, type, id, severity, length,
                    address, user) -> report(type, severity,
                            GLDebugMessageCallback.getMessage(length, address)));

            GL43C.glDebugMessageCallback(callback, 0L);

            /* everything: every source, type and severity */
            GL43C.glDebugMessageControl(GL43C.GL_DONT_CARE, GL43C.GL_DONT_CARE,
                    GL43C.GL_DONT_CARE, (int[]) null, true);

            installed = true;
            Vira.LOG.info("[Vira] GL debug output on - it will print at most 20 messages, then stop");
        } catch (final Throwable t) {
            Vira.LOG.warn("[Vira] could not turn on GL debug output: {}", t.toString());
            uninstall(); /* frees a callback the driver did not take */
            printed = 20; /* do not retry the impossible every frame */
        }
    }

    private static void uninstall() {

        try {
            // The callback is detached from the driver first, so the driver is never left pointing
            // at a freed callback.
            GL43C.glDebugMessageCallback(null, 0L);
            GL11C.glDisable(GL43C.GL_DEBUG_OUTPUT_SYNCHRONOUS);
            GL11C.glDisable(GL43C.GL_DEBUG_OUTPUT);
        } catch (final Throwable t) {
        }

        if (callback != null) {
            callback.free();
            callback = null;
        }

        installed = false;
    }

    private static void report(final int type, final int severity, final String text) {

        /* a notification is not a complaint */
        if (severity == GL43C.GL_DEBUG_SEVERITY_NOTIFICATION || printed >= 20) {
            return;
        }

        // Counting happens before printing; notifications skipped above never use the budget.
        printed++;

        /* who asked: the driver does not say, so the Java stack at the time of the call does */
        final StringBuilder where = new StringBuilder();
        final StackTraceElement[] stack = new Throwable().getStackTrace();

        // The 18-frame limit includes the skipped frames, so fewer caller lines may actually
        // print.
        for (int i = 0; i < stack.length && i < 18; i++) {
            final String line = stack[i].toString();

            /* so what is left is the callers, which is what we asked for */
            if (line.contains("dev.vira.render.GlDebug")
                    || line.contains("GLDebugMessageCallback")) {
                continue;
            }

            where.append("\n    ").append(line);
        }

        Vira.LOG.info("[Vira] GL {} (severity 0x{}): {}{}",
                name(type), Integer.toHexString(severity), text, where);
    }

    private static String name(final int type) {
        return switch (type) {
            case GL43C.GL_DEBUG_TYPE_ERROR -> "ERROR";
            case GL43C.GL_DEBUG_TYPE_DEPRECATED_BEHAVIOR -> "DEPRECATED";
            case GL43C.GL_DEBUG_TYPE_UNDEFINED_BEHAVIOR -> "UNDEFINED BEHAVIOUR";
            case GL43C.GL_DEBUG_TYPE_PERFORMANCE -> "PERFORMANCE";
            case GL43C.GL_DEBUG_TYPE_PORTABILITY -> "PORTABILITY";
            // Any other type, such as markers or group push and pop, prints as "message".
            default -> "message";
        };
    }
}
