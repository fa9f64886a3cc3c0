package net.neoforged.fml.loading;

/** Stand-in for FML's version information. */
public record VersionInfo(String mcVersion) {
}
