// Stand-in for Minecraft's ServerLevel (not on Maven Central): a world on the server side.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(ResourceKey<Level> dimension) {
        super(false, dimension);
    }
}
