package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.VersionInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for FML's loader and NeoForge's client start. Takes the mod jar, reads its
 * {@code META-INF/neoforge.mods.toml}, has the real Mixin library apply the mixin configs it names, constructs the
 * {@code @Mod} class with its container on the client, then starts the stand-in Minecraft client. It touches no
 * game class itself: those are loaded, transformed, by {@link GameClassLoader}.
 *
 * <p>{@code --mod <jar> --mc <version> [--iris] [--resize-fix]}; the stand-ins' own settings {@code --vulkan} (26.2,
 * 26.3), {@code --shader-pack}, {@code --shadow-res N}, {@code --shadow-image}; every other argument goes to the
 * client.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path mod = null;
        String mc = null;
        List<String> mods = new ArrayList<>();
        List<String> gameArgs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mod" -> mod = Path.of(args[++i]);
                case "--mc" -> mc = args[++i];
                case "--iris" -> mods.add("iris");
                case "--resize-fix" -> mods.add("irisscalefix");
                case "--vulkan" -> System.setProperty("stub.vulkan", "true");
                case "--shader-pack" -> System.setProperty("stub.shaderPack", "true");
                case "--shadow-res" -> System.setProperty("stub.shadowRes", args[++i]);
                case "--shadow-image" -> System.setProperty("stub.shadowImage", "true");
                default -> gameArgs.add(args[i]);
            }
        }
        if (mod == null || mc == null) throw new IllegalArgumentException("usage: --mod <jar> --mc <version> [--iris] [--resize-fix] [client arguments]");

        String toml;
        String modClass;
        try (JarFile jar = new JarFile(mod.toFile())) {
            toml = new String(jar.getInputStream(jar.getEntry("META-INF/neoforge.mods.toml")).readAllBytes(), StandardCharsets.UTF_8);
            modClass = findModClass(jar);
        }
        // NeoForge parses neoforge.mods.toml as TOML; this regex takes only the first modId value,
        // so any further mod in the file is ignored.
        String modId = first(toml, "modId\\s*=\\s*\"([^\"]+)\"");
        mods.add(0, modId);
        new FMLLoader(new VersionInfo(mc), new LoadingModList(mods));

        GameClassLoader loader = new GameClassLoader(mod.toUri().toURL(), Launcher.class.getClassLoader());
        MixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        MixinBootstrap.init();
        // This regex finds a config key only when it follows a [[mixins]] header with nothing but
        // whitespace between, where a TOML parser accepts any layout.
        Matcher configs = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        while (configs.find()) Mixins.addConfiguration(configs.group(1));
        // Mixin leaves the phases to the launcher: mixins apply only from DEFAULT on.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer = MixinService.transformerFactory().createTransformer();

        ModContainer container = new ModContainer(modId);
        ModList.get().add(container);
        // NeoForge accepts @Mod constructors taking any mix of the mod event bus, the container
        // and the side; this stub asks only for a public one with a single ModContainer parameter,
        // otherwise NoSuchMethodException.
        Class.forName(modClass, true, loader).getConstructor(ModContainer.class).newInstance(container);

        Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class)
                .invoke(null, (Object) gameArgs.toArray(new String[0]));
        System.exit(0);
    }

    private static String first(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        if (!m.find()) throw new IllegalArgumentException("neoforge.mods.toml has no " + pattern);
        return m.group(1);
    }

    /** The class annotated {@code @Mod}. */
    private static String findModClass(JarFile jar) throws IOException {
        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
            JarEntry entry = e.nextElement();
            if (!entry.getName().endsWith(".class")) continue;
            boolean[] found = {false};
            try (InputStream in = jar.getInputStream(entry)) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) found[0] = true;
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
            // The first annotated class in jar entry order wins, whatever id its annotation names;
            // NeoForge matches @Mod values to the mod ids.
            if (found[0]) return entry.getName().replace('/', '.').substring(0, entry.getName().length() - 6);
        }
        throw new IllegalArgumentException(jar.getName() + " has no @Mod class");
    }
}
