package net.minecraft.network.chat;

/** Stand-in for Minecraft's text component. */
public interface Component {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, null, args);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(null, text, new Object[0]);
    }

    /** The text, translated through the loaded language. */
    String getString();
}
