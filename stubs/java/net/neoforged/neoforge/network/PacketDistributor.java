// Stand-in for NeoForge's PacketDistributor (not on Maven Central): sends payloads to a client, here through Architectury's NetworkManager stand-in.
package net.neoforged.neoforge.network;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkManager.sendToPlayer(player, payload);
    }
}
