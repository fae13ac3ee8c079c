// Stand-in for NeoForge's ModConfig (not on Maven Central): a config file a mod registered, with its type.
package net.neoforged.fml.config;

public record ModConfig(Type type, String fileName) {
    /**
     * Only SERVER here.
     */
    public enum Type { SERVER }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }
}
