package dev.jaldevik.crossevolution.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side cache of each player's mutation origin and colour.
 */
public final class MutationSyncData {
    /**
     * Concurrent map because network handlers and render code may touch it from different threads.
     */
    private static final Map<UUID, MutationInfo> DATA = new ConcurrentHashMap<>();

    private MutationSyncData() {
    }

    static {
        // Clear on login and logout so entries from a previous session do not survive.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    /** Immutable snapshot of a player's mutation origin and colour. */
    public record MutationInfo(ResourceLocation originId, int color) {
    }

    public static void put(UUID playerId, ResourceLocation originId, int color) {
        DATA.put(playerId, new MutationInfo(originId, color));
    }

    public static ResourceLocation originId(UUID playerId) {
        MutationInfo info = DATA.get(playerId);
        return info == null ? null : info.originId();
    }

    /**
     * 0 means no known mutation; it cannot be told apart from a real black colour.
     */
    public static int mutationColor(UUID playerId) {
        MutationInfo info = DATA.get(playerId);
        return info == null ? 0x000000 : info.color();
    }

    public static void remove(UUID playerId) {
        DATA.remove(playerId);
    }

    public static void clear() {
        DATA.clear();
    }
}
