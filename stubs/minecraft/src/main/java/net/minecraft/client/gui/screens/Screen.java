package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's screen. It draws as text on standard output. */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft) {
        this.minecraft = minecraft;
        init();
        // Drawn once on init in this stub; Minecraft redraws a screen every frame.
        render();
    }

    protected void init() {
    }

    public void render() {
        System.out.println("== " + title.getString() + " ==");
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
