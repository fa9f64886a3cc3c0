package dev.vira.client;

import dev.vira.ViraConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** The options screen for Vira's settings. */
public final class ViraOptionsScreen extends OptionsSubScreen {

	/**
	 * The parent screen is shown again when this one closes, and the game's own options object
	 * backs the list.
	 */
	public ViraOptionsScreen(Screen lastScreen) {
		super(lastScreen, Minecraft.getInstance().options, Component.translatable("vira.options.title"));
	}

	@Override
	protected void addOptions() {
		// The order of these arguments is the order the options appear on screen.
		this.list.addSmall(
			enabled(),
			worldScale(),
			upscale(),
			sharpness(),
			shadowInterval(),
			frameTimes()
		);
	}

	/** Saves the config when the screen is closed. */
	@Override
	public void removed() {
		// Saving happens once, on close. The setters below run on each change, so closing writes
		// the final values in one go.
		ViraConfig.save();
		super.removed();
	}

	private static OptionInstance<Boolean> enabled() {
		return OptionInstance.createBoolean(
			"vira.options.enabled",
			OptionInstance.cachedConstantTooltip(Component.translatable("vira.options.enabled.tooltip")),
			ViraConfig.enabled(),
			ViraConfig::setEnabled
		);
	}

	/** The scale the world is rendered at, in percent of the native resolution (50 to 100). */
	private static OptionInstance<Integer> worldScale() {
		// The config keeps a fraction and the slider keeps percent. For example, 0.7 shows as 70,
		// and 70 renders 70*70/100 = 49% of the pixels.
		return new OptionInstance<>(
			"vira.options.worldScale",
			OptionInstance.cachedConstantTooltip(Component.translatable("vira.options.worldScale.tooltip")),
			(caption, percent) -> percent >= 100
				? Component.translatable("vira.options.worldScale.native", caption)
				// the last argument is the share of pixels rendered, in percent
				: Component.translatable(
					"vira.options.worldScale.value",
					caption,
					percent,
					Math.round(percent * percent / 100.0)
				),
			new OptionInstance.IntRange(50, 100, false),
			(int) Math.round(ViraConfig.worldScale() * 100.0),
			percent -> ViraConfig.setWorldScale(percent / 100.0)
		);
	}

	private static OptionInstance<Boolean> upscale() {
		// Only the label changes with the value: true shows the FSR text and false shows the
		// bilinear text. The caption is not used in it.
		return OptionInstance.createBoolean(
			"vira.options.upscale",
			OptionInstance.cachedConstantTooltip(Component.translatable("vira.options.upscale.tooltip")),
			(caption, fsr) -> Component.translatable(fsr ? "vira.options.upscale.fsr" : "vira.options.upscale.bilinear"),
			ViraConfig.fsr(),
			ViraConfig::setFsr
		);
	}

	private static OptionInstance<Integer> sharpness() {
		// The config keeps 0.0 to 1.0, so a slider value of 35 stores 0.35. A value of 0 is
		// labelled as off.
		return new OptionInstance<>(
			"vira.options.sharpness",
			OptionInstance.cachedConstantTooltip(Component.translatable("vira.options.sharpness.tooltip")),
			(caption, percent) -> percent <= 0
				? Component.translatable("vira.options.sharpness.off", caption)
				: Component.translatable("vira.options.sharpness.value", caption, percent),
			new OptionInstance.IntRange(0, 100),
			(int) Math.round(ViraConfig.sharpness() * 100.0),
			percent -> ViraConfig.setSharpness(percent / 100.0)
		);
	}

	/** Every how many frames the shadow map is drawn (1 to 8; 1 draws it every frame). */
	private static OptionInstance<Integer> shadowInterval() {
		// Unlike the sliders above, this value is stored as-is with no percent scaling.
		return new OptionInstance<>(
			"vira.options.shadowInterval",
			OptionInstance.cachedConstantTooltip(Component.translatable("vira.options.shadowInterval.tooltip")),
			(caption, every) -> every <= 1
				? Component.translatable("vira.options.shadowInterval.every", caption)
				: Component.translatable("vira.options.shadowInterval.value", caption, every),
			new OptionInstance.IntRange(1, 8, false),
			ViraConfig.shadowInterval(),
			ViraConfig::setShadowInterval
		);
	}

	private static OptionInstance<Boolean> frameTimes() {
		return OptionInstance.createBoolean(
			"vira.options.frameTimes",
			OptionInstance.cachedConstantTooltip(Component.translatable("vira.options.frameTimes.tooltip")),
			ViraConfig.frameTimes(),
			ViraConfig::setFrameTimes
		);
	}
}
