// Stand-in for NeoForge's IConfigSpec (not on Maven Central): the shape of a mod's config file.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
