// Stand-in for Tensura's RequestEvolutionPacket (not on Maven Central): the client's request to evolve into a race, handled on the server.
package io.github.manasmods.tensura.network.c2s;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record RequestEvolutionPacket(ResourceLocation target) implements CustomPacketPayload {
    public static final Type<RequestEvolutionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_evolution"));
    public static final StreamCodec<FriendlyByteBuf, RequestEvolutionPacket> STREAM_CODEC =
            CustomPacketPayload.codec(RequestEvolutionPacket::encode, RequestEvolutionPacket::new);

    public RequestEvolutionPacket(FriendlyByteBuf buf) {
        this(buf.readResourceLocation());
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(target);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() != Env.SERVER) return;
        context.queue(() -> {
            Player player = context.getPlayer();
            ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElse(null);
            ManasRace race = RaceAPI.getRaceRegistry().get(target);
            if (current != null && race != null) handleEvolution(player, race, current);
        });
    }

    // The target must be one of the current race's evolutions at full progress; its item requirements are consumed.
    public void handleEvolution(Player player, ManasRace target, ManasRaceInstance current) {
        if (!current.getNextEvolutions(player).contains(target)) {
            player.sendSystemMessage(Component.translatable("tensura.evolution_menu.not_evolution", target.getName()));
            return;
        }
        float progress = current.getEvolutionProgress(player, target);
        if (progress < 100F) {
            player.sendSystemMessage(Component.translatable("tensura.evolution_menu.not_ready", (int) progress));
            return;
        }
        Map<EvolutionRequirement, Float> requirements = target instanceof TensuraRace race
                ? race.getEvolutionRequirements(current, player) : Map.of();
        if (!RaceHelper.evolveRace(player, target, true)) return;
        for (EvolutionRequirement requirement : requirements.keySet()) {
            if (requirement instanceof EvolutionRequirement.ItemConsumeRequirement items) {
                consume(player, items.getRequirementItem(), items.getRequirement());
            }
        }
    }

    private static void consume(Player player, Item item, int amount) {
        for (int slot = 0; slot < player.getInventory().getContainerSize() && amount > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) continue;
            int taken = Math.min(amount, stack.getCount());
            stack.shrink(taken);
            amount -= taken;
        }
    }
}
