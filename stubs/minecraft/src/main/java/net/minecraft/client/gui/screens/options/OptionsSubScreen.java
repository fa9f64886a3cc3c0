package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's options sub-screen: a list of option rows; closing returns to the parent. */
public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        list = new OptionsList();
        addOptions();
    }

    protected abstract void addOptions();

    @Override
    public void render() {
        super.render();
        list.render();
    }

    /** Row {@code row} (from 1) clicked or dragged to {@code value}. */
    public void change(int row, String value) {
        list.change(row, value);
    }

    /**
     * Options are never saved in this stub; Minecraft's options sub-screen saves them when
     * removed.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
