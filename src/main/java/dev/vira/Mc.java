package dev.vira;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.screens.Screen;

/**
 * Seam between Vira and the exact Minecraft version that happens to be loaded.
 *
 * <p>Each version family has its own implementation ({@code dev.vira.mc.v261.Bridge},
 * {@code v262.Bridge}, {@code v263.Bridge}) that names the real Minecraft API of that version. Vira chooses the
 * implementation by the family {@link MixinGate#family()} decides and loads it by name.
 */
public interface Mc {
    /** The version family this implementation was written for - the same string {@link MixinGate#family()} returns. */
    String family();

    /** The framebuffer the world is drawn into. */
    RenderTarget mainTarget();

    /** Replaces the framebuffer the world is drawn into. */
    void setMainTarget(RenderTarget target);

    /** A framebuffer of the given size for rendering the world into. */
    RenderTarget createWorldTarget(RenderTarget base, int width, int height);

    /** Clears a framebuffer. */
    void clear(RenderTarget target);

    /** The GL texture that is the framebuffer's colour, or 0 where there is none (the native Vulkan frame). */
    int colorGlId(RenderTarget target);

    /** Vira's options screen, opened from {@code parent}. */
    Screen optionsScreen(Screen parent);

    /** The name of the backend the game draws through. */
    String backend();

    /** The one implementation Vira uses, chosen by the version it runs on. */
    static Mc get() {
        return Holder.INSTANCE;
    }

    /**
     * Holds the instance so it is created on the first Mc.get() call, and only once. The JVM runs
     * this class's initialiser under its own lock, so threads need no extra locking. If create()
     * throws, the first get() fails with ExceptionInInitializerError and every later one with
     * NoClassDefFoundError.
     */
    final class Holder {
        static final Mc INSTANCE = create();

        private Holder() {}

        private static Mc create() {
            String family = MixinGate.family();
            // Null means neither a marker class nor the FML version matched a covered family.
            if (family == null) {
                throw new IllegalStateException(
                    "Vira: unsupported Minecraft version " + MixinGate.mcVersion() + " (this build covers 26.1 - 26.3)");
            }
            // The implementation of this version; referenced by name.
            String className = "dev.vira.mc.v" + family.replace(".", "") + ".Bridge";
            try {
                // The Bridge needs an accessible no-argument constructor. A missing class or
                // constructor is wrapped below. A class that does not implement Mc escapes as an
                // unwrapped ClassCastException.
                return (Mc) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Vira: cannot create " + className, e);
            }
        }
    }
}
