/*
 * Builds Vira's settings screen from six option rows. Each row reads its starting value from
 * ViraConfig when the row is built and writes changes back through a ViraConfig setter. Every
 * tooltip appends the current ViraStatus line when there is one. When ViraStatus reports a
 * problem, the enabled row's label shows a short reason in place of on/off. Leaving the screen
 * saves the config before handing over to the parent class.
 */
package dev.vira.mc.v263;

import com.mojang.serialization.Codec;

import dev.vira.ViraConfig;
import dev.vira.ViraStatus;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Vira's video settings screen. */
public final class ViraOptionsScreen extends OptionsSubScreen {
    /**
     * Every Filter constant in declaration order; a filter's position here is its stored integer
     * in the upscale codec.
     */
    private static final List<ViraConfig.Filter> FILTERS = List.of(ViraConfig.Filter.values());

    public ViraOptionsScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, Component.translatable("vira.options.title"));
    }

    @Override
    protected void addOptions() {
        // The order of arguments is the order of the rows on screen.
        this.list.addSmall(
                enabled(),
                worldScale(),
                upscale(),
                sharpness(),
                shadowInterval(),
                frameTimes());
    }

    @Override
    public void removed() {
        // Saving here makes edits persist however the screen is closed; the setters alone only
        // change ViraConfig's values.
        ViraConfig.save();
        super.removed();
    }

    /** Row tooltip: the description, followed by the current status line if there is one. */
    private static Tooltip tooltip(String description) {
        // A null status line leaves the tooltip as the translated description alone.
        Component line = ViraStatus.line();
        return Tooltip.create(line == null
                ? Component.translatable(description)
                : Component.translatable(description).append("\n\n").append(line));
    }

    private static OptionInstance<Boolean> enabled() {
        return OptionInstance.createBoolean(
                "vira.options.enabled",
                value -> tooltip("vira.options.enabled.tooltip"),
                (caption, value) -> {
                    Component state = value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
                    // Any problem other than NONE replaces the on/off state with the caption and a
                    // short reason; the stored value stays as the user set it.
                    return switch (ViraStatus.problem()) {
                        case NONE -> CommonComponents.optionNameValue(caption, state);
                        case VULKAN -> Component.translatable(
                                "vira.options.enabled.blocked",
                                caption,
                                Component.translatable("vira.status.short.vulkan"));
                        case NEEDS_RESIZE_FIX -> Component.translatable(
                                "vira.options.enabled.blocked",
                                caption,
                                Component.translatable("vira.status.short.resizeFix"));
                    };
                },
                ViraConfig.enabled(),
                ViraConfig::setEnabled);
    }

    private static OptionInstance<Integer> worldScale() {
        // The slider works in whole percent from 50 to 100, and the config holds a fraction. For
        // example, a stored 0.75 starts the slider at 75, and 75 writes back 0.75. Below 100 the
        // label also shows value squared over 100, so 70 shows 49.
        return new OptionInstance<>(
                "vira.options.worldScale",
                value -> tooltip("vira.options.worldScale.tooltip"),
                (caption, value) -> value >= 100
                        ? Component.translatable("vira.options.worldScale.native", caption)
                        : Component.translatable(
                                "vira.options.worldScale.value",
                                caption,
                                value,
                                Math.round(value * value / 100.0)),
                new OptionInstance.IntRange(50, 100, false),
                (int)Math.round(ViraConfig.worldScale() * 100.0),
                value -> ViraConfig.setWorldScale(value / 100.0));
    }

    private static OptionInstance<ViraConfig.Filter> upscale() {
        // The label key is built from ViraConfig.name(value), so every filter needs a matching
        // translation key.
        return new OptionInstance<>(
                "vira.options.upscale",
                value -> tooltip("vira.options.upscale.tooltip"),
                (caption, value) -> CommonComponents.optionNameValue(
                        caption,
                        Component.translatable("vira.options.upscale." + ViraConfig.name(value))),
                new OptionInstance.Enum<>(
                        FILTERS,
                        Codec.INT.xmap(
                                index -> FILTERS.get(Math.floorMod(index, FILTERS.size())),
                                FILTERS::indexOf)),
                ViraConfig.upscale(),
                ViraConfig::setUpscale);
    }

    private static OptionInstance<Integer> sharpness() {
        // Percent from 0 to 100, stored as a fraction: 35 is written as 0.35. A value of 0 or less
        // is labelled as off.
        return new OptionInstance<>(
                "vira.options.sharpness",
                value -> tooltip("vira.options.sharpness.tooltip"),
                (caption, value) -> value <= 0
                        ? Component.translatable("vira.options.sharpness.off", caption)
                        : Component.translatable("vira.options.sharpness.value", caption, value),
                new OptionInstance.IntRange(0, 100),
                (int)Math.round(ViraConfig.sharpness() * 100.0),
                value -> ViraConfig.setSharpness(value / 100.0));
    }

    private static OptionInstance<Integer> shadowInterval() {
        // An integer from 1 to 8 stored unchanged; 1 gets its own label and larger values show the
        // number.
        return new OptionInstance<>(
                "vira.options.shadowInterval",
                value -> tooltip("vira.options.shadowInterval.tooltip"),
                (caption, value) -> value <= 1
                        ? Component.translatable("vira.options.shadowInterval.every", caption)
                        : Component.translatable("vira.options.shadowInterval.value", caption, value),
                new OptionInstance.IntRange(1, 8, false),
                ViraConfig.shadowInterval(),
                ViraConfig::setShadowInterval);
    }

    private static OptionInstance<Boolean> frameTimes() {
        // Uses the default on/off caption, with no status check like the enabled row's.
        return OptionInstance.createBoolean(
                "vira.options.frameTimes",
                value -> tooltip("vira.options.frameTimes.tooltip"),
                ViraConfig.frameTimes(),
                ViraConfig::setFrameTimes);
    }
}
