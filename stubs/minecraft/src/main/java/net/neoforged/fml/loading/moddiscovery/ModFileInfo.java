package net.neoforged.fml.loading.moddiscovery;

/** Stand-in for FML's mod file information: the mod id. */
public record ModFileInfo(String modId) {
}
