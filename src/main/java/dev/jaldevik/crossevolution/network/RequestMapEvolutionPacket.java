/*
 * Handles a client's choice on the Cross Evolution map: either tracking a target race or evolving
 * into it. The payload carries an action and a target race id. On the server, handleServer checks
 * the target against the player's current race and records the selection. It then either sets the
 * tracked evolution or, if the progress and awakening checks pass, evolves the player, consumes
 * the required items and closes the client's screen.
 */
package dev.jaldevik.crossevolution.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.engine.EpSnapshot;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** C→S: player tracked or evolved to a race on the Cross Evolution map. */
public record RequestMapEvolutionPacket(Action action, ResourceLocation target) implements CustomPacketPayload {
    public static final Type<RequestMapEvolutionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cross_evolution", "request_map_evolution"));

    public static final StreamCodec<FriendlyByteBuf, RequestMapEvolutionPacket> STREAM_CODEC =
            CustomPacketPayload.codec(RequestMapEvolutionPacket::encode, RequestMapEvolutionPacket::new);

    public enum Action { TRACK, EVOLVE }

    public RequestMapEvolutionPacket(FriendlyByteBuf buf) {
        // Reads the fields in the same order encode writes them, action first and then target id.
        // Changing one side alone would misparse the payload.
        this(buf.readEnum(Action.class), buf.readResourceLocation());
    }

    public static RequestMapEvolutionPacket track(ResourceLocation target) {
        return new RequestMapEvolutionPacket(Action.TRACK, target);
    }

    public static RequestMapEvolutionPacket evolve(ResourceLocation target) {
        return new RequestMapEvolutionPacket(Action.EVOLVE, target);
    }

    private void encode(FriendlyByteBuf buf) {
        buf.writeEnum(action);
        buf.writeResourceLocation(target);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(NetworkManager.PacketContext context) {
        if (context.getEnvironment() != Env.SERVER) {
            return;
        }

        // Only the server acts on this packet. The work is queued onto the server thread before
        // the sender is resolved as a server player.
        context.queue(() -> {
            if (!(context.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            handleServer(player);
        });
    }

    private void handleServer(ServerPlayer player) {
        final Races raceData = RaceAPI.getRaceFrom(player);
        final ManasRaceInstance current = raceData.getRace().orElse(null);
        final ManasRace targetRace = this.target == null ? null
                : RaceAPI.getRaceRegistry().get(this.target);

        // Silently drops the request when there is no current race, when the id is unregistered,
        // when the player already has that race, or when config excludes the race.
        if (current == null || targetRace == null || current.getRaceId().equals(this.target)
                || CrossEvolutionConfig.isRaceExcluded(this.target)) {
            return;
        }

        // A target is allowed when it is one of the current race's native next races or, failing
        // that, when the engine accepts it as a cross-evolution candidate. The candidate check
        // runs only when the native check fails.
        final boolean legalNative = CrossEvolutionEngine.nativeNextIds(current.getRaceId(), player).contains(this.target);
        if (!legalNative && !CrossEvolutionEngine.isLegalCandidate(current, player, this.target)) {
            return;
        }

        // The selection is stored for both actions, even when an evolve request later fails its
        // progress check.
        CrossEvolutionData.setSelected(current, this.target);

        if (this.action == Action.TRACK) {
            TensuraStorages.getPlayerDataFrom(player).setTrackedEvolution(targetRace);
            raceData.markDirty();
            TensuraStorages.getPlayerDataFrom(player).markDirty();
            return;
        }

        // Progress is a percentage. Anything under 100 reports the rounded value and leaves the
        // race unchanged; for example, 87.6 is shown as 88%.
        final float total = CrossEvolutionEngine.evolutionProgress(current, player, targetRace);
        if (total < 100.0F) {
            player.sendSystemMessage(Component.literal(String.format(java.util.Locale.ROOT,
                    "Evolution requirements not met yet (%.0f%%).", total)));
            return;
        }

        if (this.action == Action.EVOLVE
                && CrossEvolutionEngine.supremeAwakenUnmet(current, player, this.target)) {
            player.sendSystemMessage(Component.literal(
                    "This evolution requires awakening as a True Demon Lord or True Hero."));
            return;
        }

        // EP is captured before the race changes. Item requirements are consumed after the
        // evolution, using the race instance that was read before it.
        EpSnapshot.capture(player);
        RaceHelper.evolveRace(player, targetRace, true);
        consumeOfficialRequirements(targetRace, current, player);
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER, 1.0F, 1.0F);
        CrossEvolutionNetwork.sendCloseEvolutionScreen(player);
        raceData.markDirty();
        TensuraStorages.getPlayerDataFrom(player).markDirty();
    }

    /**
     * Looks up the official requirement map for the target and removes items only for item-consume
     * requirements. Other requirement kinds are left untouched and a null map does nothing. Any
     * exception is swallowed, by which point the evolution has already happened.
     */
    private static void consumeOfficialRequirements(ManasRace targetRace, ManasRaceInstance current, ServerPlayer player) {
        try {
            final Map<EvolutionRequirement, Float> requirements =
                    CrossEvolutionEngine.officialRequirements(targetRace, current, player);
            if (requirements == null) {
                return;
            }

            for (final EvolutionRequirement requirement : requirements.keySet()) {
                if (requirement instanceof EvolutionRequirement.ItemConsumeRequirement itemConsume) {
                    removeItems(player, itemConsume.getRequirementItem(), itemConsume.getRequirement());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks the inventory slots in order, shrinking matching stacks until the amount is taken. For
     * example, needing 5 with stacks of 3 and 4 takes all 3 from the first and 2 from the second.
     * If fewer exist, it removes what it finds and stops at the last slot.
     */
    private static void removeItems(ServerPlayer player, Item item, int amount) {
        final Inventory inventory = player.getInventory();
        int remaining = amount;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            final ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !stack.is(item)) {
                continue;
            }
            final int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
    }
}
