package dev.vira;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides which mixins are applied.
 *
 * <p>A mixin whose package names a version family ({@code .v261.}, {@code .v262.}, {@code .v263.}) is applied only
 * on that family; mixins in an {@code .iris.} package are applied only when Iris is installed.
 *
 * <p>Families accepted: {@code 26.1}, {@code 26.2}, {@code 26.3}. The family is taken from the marker classes
 * present, and from what FML reports only when no marker class is found.
 *
 * <p>Whether Iris and Window Resize Fix are installed is read here once, from the mod list.
 */
public final class MixinGate implements IMixinConfigPlugin {
    private static final Logger LOG = LoggerFactory.getLogger("Vira");

    /**
     * Set before the work starts, so a failure partway through is never retried; the fields keep
     * whatever was assigned so far.
     */
    private static volatile boolean decided;
    private static String family;
    private static String mcVersion = "unknown";
    private static boolean iris;
    private static boolean irisScaleFix;

    /**
     * Per plugin instance, one per mixin config. These are the counts of shouldApplyMixin answers
     * so far, and config is the mixin package from onLoad.
     */
    private int accepted;
    private int refused;
    private String config;

    /** The version family of the loaded Minecraft - {@code 26.1}, {@code 26.2} or {@code 26.3}. */
    public static String family() {
        decide();
        return family;
    }

    /** What FML says Minecraft is (for the log). */
    public static String mcVersion() {
        decide();
        return mcVersion;
    }

    /** {@code true} if Iris is installed at all. */
    public static boolean irisLoaded() {
        decide();
        return iris;
    }

    /** {@code true} if the Window Resize Fix (irisscalefix) is installed. */
    public static boolean irisScaleFixLoaded() {
        decide();
        return irisScaleFix;
    }

    /** Single point of decision - cached, because mixin plugins are asked more often than once. */
    private static synchronized void decide() {
        if (decided) {
            return;
        }
        decided = true;

        // What FML says - best effort only.
        String fromLoader = null;
        try {
            // Any failure leaves mcVersion as "unknown" and fromLoader null, so only the marker
            // classes decide.
            mcVersion = FMLLoader.getCurrent().getVersionInfo().mcVersion();
            fromLoader = familyOf(mcVersion);
        } catch (Throwable e) {
            LOG.warn("[Vira] FML did not say which Minecraft this is: {}", e.toString());
        }

        // What the classes present prove.
        String fromClasses = familyFromClasses();

        // The classes present win; a disagreement with FML is logged as an error.
        if (fromLoader != null && fromClasses != null && !fromLoader.equals(fromClasses)) {
            LOG.error("[Vira] FAMILY MISMATCH: FML says Minecraft {} ({}), but the classes present are those of {} - using {}",
                mcVersion, fromLoader, fromClasses, fromClasses);
        }
        // When both are null, family stays null: belongs() refuses every mixin and Mc.get()
        // throws.
        family = fromClasses != null ? fromClasses : fromLoader;

        // Iris and Window Resize Fix, matched by mod id.
        try {
            // If the mod list cannot be read, both flags stay false.
            LoadingModList mods = FMLLoader.getCurrent().getLoadingModList();
            iris = mods.getModFileById("iris") != null;
            irisScaleFix = mods.getModFileById("irisscalefix") != null;
        } catch (Throwable e) {
            LOG.warn("[Vira] could not read the mod list: {}", e.toString());
        }

        LOG.info("[Vira] Minecraft {} -> family {} (loader said {}, classes said {}); Iris {}, Window Resize Fix {}",
            mcVersion, family, fromLoader, fromClasses, iris ? "present" : "absent", irisScaleFix ? "present" : "absent");
    }

    /**
     * The family a version of Minecraft belongs to - or {@code null} if this build does not cover it. Patch
     * releases belong to their family.
     */
    static String familyOf(String version) {
        if (version == null) {
            return null;
        }
        // A patch needs the dot, so "26.1.2" gives "26.1" but "26.10" gives null.
        if (version.equals("26.1") || version.startsWith("26.1.")) {
            return "26.1";
        }
        if (version.equals("26.2") || version.startsWith("26.2.")) {
            return "26.2";
        }
        if (version.equals("26.3") || version.startsWith("26.3.")) {
            return "26.3";
        }
        return null;
    }

    /**
     * Whether a mixin class is applied:
     *
     * <ol>
     *   <li>the family is unknown - nothing is applied;</li>
     *   <li>the class is in an {@code .iris.} package - only with Iris installed, and if its package also names a
     *       family, only on that family;</li>
     *   <li>otherwise the class has to carry the family of the loaded Minecraft in its package.</li>
     * </ol>
     */
    static boolean belongs(String mixinClass, String family, boolean irisLoaded) {
        if (family == null) {
            return false;
        }
        String pack = ".v" + family.replace(".", "") + ".";
        // Pinned means any ".v26<digit>." package, such as ".v261." or ".v269.". An unpinned class
        // outside ".iris." is never applied. For example, on family "26.2": "x.v262.A" is applied,
        // "x.v261.A" is refused, "x.iris.B" is applied only with Iris, and "x.iris.v261.B" is
        // refused.
        boolean pinned = mixinClass.matches(".*\\.v26\\d\\..*");
        if (mixinClass.contains(".iris.")) {
            if (!irisLoaded) {
                return false;
            }
            return !pinned || mixinClass.contains(pack);
        }
        return pinned && mixinClass.contains(pack);
    }

    /** The newest family whose marker class is present, or {@code null} if none is. */
    private static String familyFromClasses() {
        // Checked newest first, so when several markers are present the newest family wins.
        if (has("com/mojang/renderpearl/backend/opengl/GlTexture.class")) {
            return "26.3";
        }
        if (has("com/mojang/blaze3d/vulkan/VulkanBackend.class")) {
            return "26.2";
        }
        if (has("com/mojang/blaze3d/opengl/GlTexture.class")) {
            return "26.1";
        }
        return null;
    }

    private static boolean has(String resource) {
        // This plugin's own class loader first, then the thread's context class loader.
        for (ClassLoader loader : new ClassLoader[]{MixinGate.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            try {
                if (loader != null && loader.getResource(resource) != null) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    @Override
    public void onLoad(String mixinPackage) {
        this.config = mixinPackage;
        // Deciding here fixes the family before Mixin asks shouldApplyMixin about any class of
        // this config.
        decide();
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClass, String mixinClass) {
        boolean apply = belongs(mixinClass, family(), irisLoaded());
        if (apply) {
            accepted++;
        } else {
            refused++;
        }
        return apply;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // Reports the counts collected by shouldApplyMixin calls made on this instance up to this
        // point.
        LOG.info("[Vira] mixins in {}: {} for this game, {} for other versions or absent mods", config, accepted, refused);
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClass, ClassNode targetNode, String mixinClass, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClass, ClassNode targetNode, String mixinClass, IMixinInfo mixinInfo) {
    }
}
