package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Stand-in for FML's environment: the stand-in launcher only starts clients. */
public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    /**
     * Always CLIENT here, unlike FML, which reports the side actually launched.
     */
    public static Dist getDist() {
        return Dist.CLIENT;
    }
}
