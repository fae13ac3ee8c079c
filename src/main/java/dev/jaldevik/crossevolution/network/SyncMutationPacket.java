/*
 * Carries a player's mutation origin id and color from server to client, or tells the client to
 * forget them. On the wire it is the player UUID and a presence flag, followed by the origin id
 * and color only when present. The client handler stores or removes the entry in MutationSyncData
 * keyed by that UUID.
 */
package dev.jaldevik.crossevolution.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.jaldevik.crossevolution.CrossEvolution;
import dev.jaldevik.crossevolution.client.MutationSyncData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** S→C: syncs a player's mutation origin and color, or clears it. */
public record SyncMutationPacket(UUID playerId, ResourceLocation originId, int color, boolean clear)
        implements CustomPacketPayload {
    public static final Type<SyncMutationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cross_evolution", "sync_mutation"));

    public static final StreamCodec<FriendlyByteBuf, SyncMutationPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SyncMutationPacket::encode, SyncMutationPacket::read);

    private void encode(FriendlyByteBuf buf) {
        buf.writeUUID(this.playerId);
        // A packet with clear unset but a null origin still encodes as absent; for example, (id,
        // null, 7, false) arrives as (id, null, 0, true).
        final boolean present = !this.clear && this.originId != null;
        buf.writeBoolean(present);
        if (present) {
            buf.writeResourceLocation(this.originId);
            buf.writeInt(this.color);
        }
    }

    private static SyncMutationPacket read(FriendlyByteBuf buf) {
        final UUID playerId = buf.readUUID();
        final boolean present = buf.readBoolean();
        if (present) {
            final ResourceLocation originId = buf.readResourceLocation();
            final int color = buf.readInt();
            return new SyncMutationPacket(playerId, originId, color, false);
        }
        // An absent entry decodes as a clear with color 0, so the clear flag itself never travels
        // over the wire.
        return new SyncMutationPacket(playerId, null, 0, true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() != Env.CLIENT) {
            return;
        }

        // Runs on the client thread and does nothing while there is no local player. The entry
        // updated is keyed by the packet's UUID, not by the local player's.
        context.queue(() -> {
            final Player player = context.getPlayer();
            if (player == null) {
                return;
            }

            if (this.clear || this.originId == null) {
                MutationSyncData.remove(this.playerId);
                CrossEvolution.LOGGER.info("[CE] Client cleared mutation for {}", this.playerId);
                return;
            }

            CrossEvolution.LOGGER.info("[CE] Client received SyncMutationPacket: playerId={} originId={} color={}",
                    this.playerId, this.originId, this.color);
            MutationSyncData.put(this.playerId, this.originId, this.color);
        });
    }

    /**
     * Both sendTo and sendClear address the packet to the same player whose UUID it carries.
     */
    public static void sendTo(ServerPlayer player, ResourceLocation originId, int color) {
        NetworkManager.sendToPlayer(player,
                new SyncMutationPacket(player.getUUID(), originId, color, false));
    }

    public static void sendClear(ServerPlayer player) {
        NetworkManager.sendToPlayer(player,
                new SyncMutationPacket(player.getUUID(), null, 0, true));
    }
}
