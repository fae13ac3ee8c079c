// Stand-in for the optional trnightmare mod's NightmareRacesConfig (not on Maven Central): its race config spec.
package com.github.hvnbael.trnightmare.config;

import net.neoforged.fml.config.IConfigSpec;

public final class NightmareRacesConfig {
    public static final IConfigSpec SPEC = new IConfigSpec() {
    };

    private NightmareRacesConfig() {
    }
}
