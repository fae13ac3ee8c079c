// Stand-in for NeoForge's FMLPaths (not on Maven Central): the game's folders; the config folder is config/ in the working directory, or the system property host.configdir.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only CONFIGDIR of NeoForge's folders.
     */
    CONFIGDIR;

    public Path get() {
        Path path = Path.of(System.getProperty("host.configdir", "config")).toAbsolutePath().normalize();
        try {
            Files.createDirectories(path);
        } catch (IOException ignored) {
        }
        return path;
    }
}
