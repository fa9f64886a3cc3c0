package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for FML's transforming class loader. Game and mod classes are defined here, child-first, through the
 * Mixin transformer; the JDK, the libraries, Mixin itself and FML are left to the parent.
 */
final class GameClassLoader extends URLClassLoader {
    private static final String[] PARENT = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.", "com.google.",
        "org.slf4j.", "org.lwjgl.", "org.joml.", "net.neoforged.fml.", "net.neoforged.api."
    };

    IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    GameClassLoader(URL mod, ClassLoader parent) {
        super(new URL[] {mod}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && !parentOnly(name)) {
                byte[] bytes = original(name);
                if (bytes != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (loaded == null) loaded = getParent().loadClass(name);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    /** The class as it is on the class path or in the mod jar, untransformed; null if there is none. */
    byte[] original(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean parentOnly(String name) {
        for (String prefix : PARENT) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
