// Stand-in for NeoForge's ModConfig (not on Maven Central): a config file a mod registered, with its type.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public record ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }
}
