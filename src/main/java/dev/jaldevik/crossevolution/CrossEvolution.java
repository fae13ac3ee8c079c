/*
 * Mod entry point that sets up the mod at load time. It reads the mod version, reloads config and,
 * when the trnightmare mod is present, registers its race-config compatibility. It then
 * initializes networking, mutation-reset sync and the perk engine, and hooks game events. On
 * logout the player's EP snapshot is discarded, and each living-death event goes to the kill
 * tracker without changing the death's outcome.
 */
package dev.jaldevik.crossevolution;

import com.mojang.logging.LogUtils;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.jaldevik.crossevolution.command.CrossEvolutionCommands;
import dev.jaldevik.crossevolution.compat.TrNightmareCompat;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.engine.EpSnapshot;
import dev.jaldevik.crossevolution.engine.perks.PerkEngine;
import dev.jaldevik.crossevolution.network.CrossEvolutionNetwork;
import dev.jaldevik.crossevolution.network.MutationResetSync;
import dev.jaldevik.crossevolution.requirement.KillTracker;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

@Mod(CrossEvolution.MOD_ID)
public final class CrossEvolution {
    public static final String MOD_ID = "cross_evolution";
    /**
     * Not final: it holds "dev" until the constructor replaces it with the container's version,
     * and keeps "dev" if that read fails.
     */
    public static String VERSION = "dev";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CrossEvolution(IEventBus modBus, ModContainer container) {
        // Any failure while reading the version is swallowed so the rest of startup still runs.
        try {
            VERSION = container.getModInfo().getVersion().toString();
        } catch (Throwable ignored) {
        }
        // Config is loaded first, before compat registration and the init calls below.
        CrossEvolutionConfig.reload();
        // Compat registration runs only when the trnightmare mod is loaded.
        if (ModList.get().isLoaded("trnightmare")) {
            TrNightmareCompat.registerUnregisteredRaceConfig(container);
        }
        CrossEvolutionNetwork.init();
        MutationResetSync.init();
        PerkEngine.init();
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() != null) {
                EpSnapshot.discard(event.getEntity().getUUID());
            }
        });
        // Returning pass leaves the death and other listeners unaffected; the kill tracker only
        // observes the event.
        EntityEvent.LIVING_DEATH.register((LivingEntity victim, DamageSource source) -> {
            KillTracker.onLivingDeath(victim, source);
            return EventResult.pass();
        });
        LOGGER.info("Tensura: Cross Evolution {} loaded; expanded Evolution Map integration enabled", VERSION);
    }

    /**
     * Called on each RegisterCommandsEvent and hands that event's dispatcher to the command
     * registrar.
     */
    private void registerCommands(RegisterCommandsEvent event) {
        CrossEvolutionCommands.register(event.getDispatcher());
    }
}
