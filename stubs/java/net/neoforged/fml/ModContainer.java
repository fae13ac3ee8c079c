// Stand-in for NeoForge's ModContainer (not on Maven Central): a loaded mod: its id, version, event bus and registered configs.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final ModInfo modInfo;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modInfo = new ModInfo(modId, version);
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.modId();
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modInfo.modId() + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml");
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    /** The mod's entry from its mods.toml (id and version). */
    public record ModInfo(String modId, String version) {
        public String getModId() {
            return modId;
        }

        public String getVersion() {
            return version;
        }
    }
}
