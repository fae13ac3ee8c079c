// Stand-in for NeoForge's ModList (not on Maven Central): which mods are loaded: those the system property host.mods names (comma-separated).
package net.neoforged.fml;

import java.util.Arrays;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return Arrays.stream(System.getProperty("host.mods", "").split(",")).map(String::trim).anyMatch(modId::equals);
    }
}
