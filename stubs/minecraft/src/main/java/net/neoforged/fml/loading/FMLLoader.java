package net.neoforged.fml.loading;

/** Stand-in for FML's loader: what the launcher found - the Minecraft version and the mod files. */
public final class FMLLoader {
    private static FMLLoader current;

    private final VersionInfo versionInfo;
    private final LoadingModList loadingModList;

    public FMLLoader(VersionInfo versionInfo, LoadingModList loadingModList) {
        this.versionInfo = versionInfo;
        this.loadingModList = loadingModList;
        current = this;
    }

    public static FMLLoader getCurrent() {
        if (current == null) throw new IllegalStateException("FML has not started");
        return current;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
