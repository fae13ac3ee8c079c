/*
 * Keeps the client's mutation display and the related preserved state in step with a player's
 * race. Both race changes and respawns schedule one deferred sync for the affected server player.
 * The sync refreshes preserved flight and ability data from history and backfills perks. It then
 * sends either the mutation origin and color or a clear packet.
 */
package dev.jaldevik.crossevolution.network;

import dev.architectury.event.EventResult;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.FlightPreservation;
import dev.jaldevik.crossevolution.engine.RAbilityPreservation;
import dev.jaldevik.crossevolution.engine.perks.PerkEngine;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.RaceEvents;
import io.github.manasmods.manascore.race.api.Races;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Resyncs mutation state whenever a player's race changes or the player respawns. */
public final class MutationResetSync {
    private MutationResetSync() {}

    public static void init() {
        // Always returns pass, so this listener never changes the outcome of a race set. Entities
        // that are not server players are ignored.
        RaceEvents.SET_RACE.register((oldInstance, entity, newInstance, fromEvolution, appliedCallback, consumeCallback) -> {
            if (entity instanceof ServerPlayer serverPlayer) {
                scheduleSync(serverPlayer);
            }
            return EventResult.pass();
        });

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                scheduleSync(serverPlayer);
            }
        });
    }

    private static void scheduleSync(ServerPlayer player) {
        final MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        // Queued for the next tick rather than run inside the event, so the sync reads race data
        // after the triggering handler has returned. Without a server there is nothing to queue
        // to, so the sync is dropped.
        server.tell(new TickTask(server.getTickCount() + 1, () -> sync(player)));
    }

    /**
     * A player who died before the task ran is skipped. A missing race, or a race with no mutation
     * origin, sends a clear so the client drops any stale origin. Any exception is swallowed, so a
     * failing sync never escapes the queued task.
     */
    private static void sync(ServerPlayer player) {
        try {
            if (!player.isAlive()) {
                return;
            }

            final Races raceData = RaceAPI.getRaceFrom(player);
            final ManasRaceInstance current = raceData == null ? null : raceData.getRace().orElse(null);
            FlightPreservation.syncFromHistory(current);
            RAbilityPreservation.syncFromHistory(current);
            PerkEngine.backfill(player);

            final ResourceLocation originId = current == null ? null : CrossEvolutionData.mutationOrigin(current);
            if (originId == null) {
                SyncMutationPacket.sendClear(player);
                return;
            }

            SyncMutationPacket.sendTo(player, originId, CrossEvolutionData.mutationColor(current));
        } catch (Throwable ignored) {
        }
    }
}
