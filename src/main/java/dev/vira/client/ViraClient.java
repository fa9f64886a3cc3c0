package dev.vira.client;

import dev.vira.Mc;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** The client side: Vira's options screen, opened from the mod list's Config button. */
public final class ViraClient {

	private ViraClient() {
	}

	/** Registers the options screen of the running version with NeoForge's config screen extension point. */
	public static void register(ModContainer mod) {
		// The screen is built when the Config button is pressed, not at registration; parent is
		// the screen to return to.
		mod.registerExtensionPoint(IConfigScreenFactory.class,
			() -> (container, parent) -> Mc.get().optionsScreen(parent));
	}
}
