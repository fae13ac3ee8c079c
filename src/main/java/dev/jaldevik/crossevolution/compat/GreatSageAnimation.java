/*
 * Sends Great Sage's evolution packet to a server player for race changes that are not the old
 * race's natural next evolutions. The public entry point filters out null instances, non-player
 * entities and servers without the greatsage mod. The private sender then asks the old race for
 * its next evolutions and returns early when the new race is among them. Otherwise it builds a
 * payload from both races' registry names and display names, sends it to that one player and logs
 * it. Any throwable is caught and logged as a warning, so a failed send never reaches the caller.
 */
package dev.jaldevik.crossevolution.compat;

import dev.jaldevik.crossevolution.CrossEvolution;
import dev.dedek.greatsage.network.EvolutionPayload;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends Great Sage's {@link EvolutionPayload} to a player so its evolution
 * overlay plays for race changes that are not ordinary next-step evolutions.
 */
public final class GreatSageAnimation {

    private static final String GREATSAGE_ID = "greatsage";

    private GreatSageAnimation() {}

    public static void sendEvolutionAnimation(ManasRaceInstance oldInstance, LivingEntity entity, ManasRaceInstance newInstance) {
        if (oldInstance == null || newInstance == null) return;
        if (!(entity instanceof ServerPlayer player)) return;
        // The mod id check keeps the packet from being sent to clients that have no handler for
        // it.
        if (!ModList.get().isLoaded(GREATSAGE_ID)) return;
        send(player, oldInstance, newInstance);
    }

    private static void send(ServerPlayer player, ManasRaceInstance oldInstance, ManasRaceInstance newInstance) {
        try {
            ManasRace oldRace = oldInstance.getRace();
            ManasRace newRace = newInstance.getRace();
            if (oldRace == null || newRace == null) return;
            // Ordinary next-step evolutions are skipped; only other
            // transitions get the animation.
            List<ManasRace> natural = oldRace.getNextEvolutions(oldInstance, player);
            // A null list is treated as "no natural evolutions", so the animation is still sent in
            // that case.
            if (natural != null && natural.contains(newRace)) return;
            EvolutionPayload payload = new EvolutionPayload(
                    oldRace.getRegistryName(), oldRace.getName(),
                    newRace.getRegistryName(), newRace.getName());
            PacketDistributor.sendToPlayer(player, payload);
            CrossEvolution.LOGGER.info("[CE] Sent Great Sage evolution animation: {} -> {}",
                    oldRace.getRegistryName(), newRace.getRegistryName());
        } catch (Throwable t) {
            CrossEvolution.LOGGER.warn("[CE] Failed to send Great Sage evolution animation", t);
        }
    }
}
