/*
 * Registers the mod's three payloads with the Manas network helpers: one client-to-server map
 * request and two server-to-client packets, for mutation sync and for screen closing. Each
 * registration pairs a payload type with its codec and passes each received packet to that
 * packet's own handle method. init must therefore run before any of these packets is sent or
 * received.
 */
package dev.jaldevik.crossevolution.network;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.network.api.util.NetworkUtils;

import net.minecraft.server.level.ServerPlayer;

/** Manas payload registration for all Cross Evolution packets. */
public final class CrossEvolutionNetwork {
    private CrossEvolutionNetwork() {}

    public static void init() {
        NetworkUtils.registerC2SPayload(
                RequestMapEvolutionPacket.TYPE,
                RequestMapEvolutionPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        NetworkUtils.registerS2CPayload(
                SyncMutationPacket.TYPE,
                SyncMutationPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));

        NetworkUtils.registerS2CPayload(
                CloseEvolutionScreenPacket.TYPE,
                CloseEvolutionScreenPacket.STREAM_CODEC,
                (packet, ctx) -> packet.handle(ctx));
    }

    /**
     * Asks the client to close whatever screen it has open.
     */
    public static void sendCloseEvolutionScreen(ServerPlayer player) {
        NetworkManager.sendToPlayer(player,
                new CloseEvolutionScreenPacket(
                        player.getUUID()));
    }
}
