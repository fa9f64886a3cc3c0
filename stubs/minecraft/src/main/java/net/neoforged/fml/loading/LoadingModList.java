package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/** Stand-in for FML's list of mod files found at start. */
public final class LoadingModList {
    private final List<String> modIds;

    public LoadingModList(List<String> modIds) {
        this.modIds = List.copyOf(modIds);
    }

    public ModFileInfo getModFileById(String modId) {
        return modIds.contains(modId) ? new ModFileInfo(modId) : null;
    }
}
