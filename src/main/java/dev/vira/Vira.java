/*
 * Mod entry point that the loader constructs: it reads the settings and starts their file watcher,
 * sets up the client only on the client side, then logs the mod version, the Minecraft version,
 * the family and the current settings.
 */
package dev.vira;

import dev.vira.client.ViraClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entry point. Loads the settings; the client side is set up in {@link dev.vira.client.ViraClient}. */
@Mod(Vira.ID)
public final class Vira {
    public static final String ID = "vira";
    public static final String VERSION = "1.2.2";
    public static final Logger LOG = LoggerFactory.getLogger("Vira");

    public Vira(ModContainer mod) {
        ViraConfig.load();
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ViraClient.register(mod);
        }
        // MixinGate detects the version once and caches it, so these calls only return the stored
        // result.
        LOG.info("[Vira] {} for Minecraft {} (family {}) - {}", VERSION, MixinGate.mcVersion(), MixinGate.family(), ViraConfig.describe());
    }
}
