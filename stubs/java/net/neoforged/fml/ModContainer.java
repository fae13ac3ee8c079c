// Stand-in for NeoForge's ModContainer (not on Maven Central): a loaded mod: its id and version, and the configs it registered.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final ModInfo modInfo;
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    /** The mod reaches its event bus through its constructor, not through the container. */
    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modInfo = new ModInfo(modId, version);
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /**
     * Ignores spec; NeoForge's ModConfig keeps it.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, fileName));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    /** The mod's entry from its mods.toml (id and version). */
    public record ModInfo(String modId, String version) {
        /**
         * String here; NeoForge returns ArtifactVersion.
         */
        public String getVersion() {
            return version;
        }
    }
}
