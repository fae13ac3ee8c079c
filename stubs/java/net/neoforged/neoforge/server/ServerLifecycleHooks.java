// Stand-in for NeoForge's ServerLifecycleHooks (not on Maven Central): the server that is running now.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * A public setter exists only in this stub.
     */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
