package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * Stand-in for Minecraft's language: {@code assets/<namespace>/lang/en_us.json} of Minecraft and of every loaded
 * mod, read from the class path.
 */
public final class Language {
    private static Language instance;

    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        List<String> namespaces = new ArrayList<>(ModList.get().ids());
        namespaces.add(0, "minecraft");
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        json.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the " + namespace + " language file", e);
            }
        }
    }

    /**
     * In the game the client's selected language replaces this instance; here only en_us texts are
     * read, once, on the first call, and nothing swaps them later.
     */
    public static Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }
}
