package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.OptionInstance;

/** Stand-in for Minecraft's options list: rows drawn as text. */
public class OptionsList {
    private final List<OptionInstance<?>> rows = new ArrayList<>();

    public void addSmall(OptionInstance<?>... options) {
        // One row per option in this stub; Minecraft's addSmall puts two options side by side per
        // row.
        rows.addAll(Arrays.asList(options));
    }

    public void render() {
        for (int i = 0; i < rows.size(); i++) render(i);
    }

    /** A click or a slider drag that leaves row {@code row} (from 1) at the typed value; the row is drawn again. */
    public void change(int row, String value) {
        rows.get(row - 1).typed(value);
        render(row - 1);
    }

    private void render(int index) {
        OptionInstance<?> option = rows.get(index);
        System.out.println("  [" + (index + 1) + "] " + option.label().getString());
        Tooltip tooltip = option.tooltip();
        if (tooltip != null) System.out.println("      " + tooltip.message().getString().replace("\n", "\n      "));
    }
}
