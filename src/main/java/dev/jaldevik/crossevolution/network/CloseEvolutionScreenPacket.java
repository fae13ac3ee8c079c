/*
 * Defines a server-to-client payload that tells the receiving client to close its open screen. It
 * carries the player's UUID, written and read by a single UUID codec, and sendTo fills it with the
 * target player's own id. On receipt, handle acts only in the client environment and queues the
 * close onto the client's game thread.
 */
package dev.jaldevik.crossevolution.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Client-bound packet that closes whatever screen the client has open. */
public record CloseEvolutionScreenPacket(UUID playerId) implements CustomPacketPayload {
    public static final Type<CloseEvolutionScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cross_evolution", "close_evolution_screen"));

    public static final StreamCodec<FriendlyByteBuf, CloseEvolutionScreenPacket> STREAM_CODEC =
            CustomPacketPayload.codec(CloseEvolutionScreenPacket::encode, CloseEvolutionScreenPacket::read);

    private void encode(FriendlyByteBuf buf) {
        buf.writeUUID(this.playerId);
    }

    private static CloseEvolutionScreenPacket read(FriendlyByteBuf buf) {
        return new CloseEvolutionScreenPacket(buf.readUUID());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Ignores the packet outside the client environment. The screen change is queued so it runs on
     * the game thread, and it is skipped when no screen is open.
     */
    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() != Env.CLIENT) {
            return;
        }

        context.queue(() -> {
            final Minecraft mc = Minecraft.getInstance();
            if (mc.screen != null) {
                mc.setScreen(null);
            }
        });
    }

    public static void sendTo(ServerPlayer player) {
        NetworkManager.sendToPlayer(player, new CloseEvolutionScreenPacket(player.getUUID()));
    }
}
