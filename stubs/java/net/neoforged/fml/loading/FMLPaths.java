// Stand-in for NeoForge's FMLPaths (not on Maven Central): the game's folders; the config folder is config/ in the working directory, or the system property host.configdir.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        String override = this == CONFIGDIR ? System.getProperty("host.configdir") : null;
        Path path = Path.of(override != null ? override : relative).toAbsolutePath().normalize();
        try {
            Files.createDirectories(path);
        } catch (IOException ignored) {
        }
        return path;
    }
}
