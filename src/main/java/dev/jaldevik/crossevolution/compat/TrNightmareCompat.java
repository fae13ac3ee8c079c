/*
 * Registers the nightmare races config spec as a SERVER config at a fixed relative path on the
 * given container; any failure is only logged, and startup continues.
 */
package dev.jaldevik.crossevolution.compat;

import com.github.hvnbael.trnightmare.config.NightmareRacesConfig;

import dev.jaldevik.crossevolution.CrossEvolution;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public final class TrNightmareCompat {

    private TrNightmareCompat() {}

    public static void registerUnregisteredRaceConfig(ModContainer container) {
        try {
            container.registerConfig(ModConfig.Type.SERVER, NightmareRacesConfig.SPEC,
                    "nightmare/mechanic/nightmare_races.toml");
        } catch (Throwable t) {
            CrossEvolution.LOGGER.warn("[CE] Skipped trnightmare race config registration: {}", t.toString());
        }
    }
}
