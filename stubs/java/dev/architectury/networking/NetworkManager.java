// Stand-in for Architectury's NetworkManager (not on Maven Central): packet receivers per side; a sent payload is written by its codec into a fresh buffer, read back and handed to the other side's receiver, all in this JVM.
package dev.architectury.networking;

import dev.architectury.utils.Env;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkManager.class);
    private static final Map<ResourceLocation, Receiver<?>> S2C = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Receiver<?>> C2S = new ConcurrentHashMap<>();

    /** Host hook: the client's own player (the receiver of S2C packets, the sender of C2S ones). */
    public static volatile Supplier<Player> clientPlayer = () -> null;
    /** Host hook: told of every payload sent, with the receiving player for S2C (null for C2S). */
    public static volatile BiConsumer<Player, CustomPacketPayload> sendObserver = (player, payload) -> {
    };

    private NetworkManager() {
    }

    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);

        Env getEnvironment();
    }

    private record Receiver<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        (side == Side.S2C ? S2C : C2S).put(type.id(), new Receiver<>(codec, receiver));
    }

    public static boolean hasReceiver(Side side, CustomPacketPayload.Type<?> type) {
        return (side == Side.S2C ? S2C : C2S).containsKey(type.id());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        sendObserver.accept(player, payload);
        Player client = clientPlayer.get();
        // A player other than the single client player gets nothing here, whereas Architectury
        // sends the payload over that player's own connection.
        if (client == null || !client.getUUID().equals(player.getUUID())) {
            LOGGER.debug("No client for {}, dropped {}", player.getUUID(), payload.type().id());
            return;
        }
        // The client runs a queued task at once.
        deliver(S2C, payload, new Context(Env.CLIENT, client, Runnable::run));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        sendObserver.accept(null, payload);
        Player client = clientPlayer.get();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Architectury sends over the client's connection; here the payload only arrives when the
        // in-process server lists the client player by UUID.
        ServerPlayer sender = client == null || server == null ? null : server.getPlayerList().getPlayer(client.getUUID());
        if (sender == null) {
            LOGGER.debug("Not connected to a server, dropped {}", payload.type().id());
            return;
        }
        deliver(C2S, payload, new Context(Env.SERVER, sender, server::execute));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Receiver<?>> receivers, CustomPacketPayload payload, Context context) {
        Receiver<T> receiver = (Receiver<T>) receivers.get(payload.type().id());
        if (receiver == null) {
            LOGGER.warn("No {} receiver for {}", receivers == S2C ? "S2C" : "C2S", payload.type().id());
            return;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        receiver.codec().encode(buffer, (T) payload);
        // The receiver runs on the sending thread before the send call returns, unlike a real
        // connection, where it runs later on the receiving side.
        receiver.receiver().receive(receiver.codec().decode(buffer), context);
    }

    private record Context(Env env, Player player, Executor executor) implements PacketContext {
        public Player getPlayer() {
            return player;
        }

        public void queue(Runnable runnable) {
            executor.execute(runnable);
        }

        public Env getEnvironment() {
            return env;
        }
    }
}
