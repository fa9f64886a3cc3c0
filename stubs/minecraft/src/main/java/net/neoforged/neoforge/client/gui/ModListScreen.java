package net.neoforged.neoforge.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/** Stand-in for NeoForge's mod list: lists the mods; Config opens the screen a mod registered. */
public class ModListScreen extends Screen {
    public ModListScreen() {
        super(Component.literal("Mods"));
    }

    @Override
    public void render() {
        super.render();
        ModList.get().ids().forEach(id -> System.out.println("  " + id));
    }

    /** The mod picked and Config pressed. */
    public void openConfig(String modId) {
        ModContainer container = ModList.get().getModContainerById(modId).orElse(null);
        IConfigScreenFactory factory = container == null ? null : container.getCustomExtension(IConfigScreenFactory.class).orElse(null);
        if (factory == null) {
            System.out.println("[client] " + modId + " has no config screen");
            return;
        }
        minecraft.setScreen(factory.createScreen(container, this));
    }
}
