package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's option: a caption, a value within its value set, a to-string function, a tooltip
 * supplier and an update callback. A typed value stands in for a click or a slider drag.
 */
public final class OptionInstance<T> {
    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString, ValueSet<T> values,
            T initial, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(key);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    public static OptionInstance<Boolean> createBoolean(String key, TooltipSupplier<Boolean> tooltip,
            CaptionBasedToString<Boolean> toString, boolean initial, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(key, tooltip, toString, (typed, current) -> Boolean.parseBoolean(typed.trim()),
                initial, onValueUpdate);
    }

    public static OptionInstance<Boolean> createBoolean(String key, TooltipSupplier<Boolean> tooltip, boolean initial,
            Consumer<Boolean> onValueUpdate) {
        return createBoolean(key, tooltip,
                (caption, value) -> CommonComponents.optionNameValue(caption, value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF),
                initial, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
        Tooltip cached = Tooltip.create(message);
        return value -> cached;
    }

    /** The row's text: the caption through the option's own to-string function. */
    public Component label() {
        return toString.toString(caption, value);
    }

    public Tooltip tooltip() {
        return tooltip.apply(value);
    }

    /** Sets the value read from typed text, within the value set; the update callback runs on a change. */
    public void typed(String text) {
        T next = values.read(text, value);
        if (!Objects.equals(next, value)) {
            value = next;
            onValueUpdate.accept(next);
        }
    }

    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option can take. */
    public interface ValueSet<T> {
        T read(String typed, T current);
    }

    /** A slider over whole numbers; a drag past either end stops there. */
    public record IntRange(int minInclusive, int maxInclusive, boolean applyValueImmediately) implements ValueSet<Integer> {
        public IntRange(int minInclusive, int maxInclusive) {
            this(minInclusive, maxInclusive, true);
        }

        @Override
        public Integer read(String typed, Integer current) {
            return Math.max(minInclusive, Math.min(maxInclusive, Integer.parseInt(typed.trim())));
        }
    }

    /** A button cycling through a list; the typed value is read through the codec. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public T read(String typed, T current) {
            T value = codec.decode(typed);
            return values.contains(value) ? value : current;
        }
    }
}
