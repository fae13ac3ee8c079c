/*
 * Credits a kill to the killer's current race whenever a non-player entity dies server-side to a
 * real ServerPlayer, excluding FakePlayer instances. The victim's entity type and a boss flag are
 * handed to CrossEvolutionData.addKill, and the player's race storage is then marked dirty.
 */
package dev.jaldevik.crossevolution.requirement;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;

import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Counts kills for cross-evolution path requirements.
 *
 * <p>Only non-player victims killed by a real server player are counted; victims
 * whose max health reaches the configured boss threshold count as boss kills.
 */
public final class KillTracker {
    private KillTracker() {
    }

    public static void onLivingDeath(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null || victim.level().isClientSide()) return;
        if (victim instanceof Player) return;
        if (!(source.getEntity() instanceof ServerPlayer player)) return;
        if (player instanceof FakePlayer) return;
        // Nothing is recorded when the player has no race.
        RaceAPI.getRaceFrom(player).getRace().ifPresent(race -> {
            ResourceLocation entityType = null;
            try {
                // A failed registry lookup leaves the type null, but the kill is still counted.
                entityType = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
            } catch (Throwable ignored) {
            }
            // The threshold is inclusive: with a threshold of 200, a victim with 200 max health
            // counts as a boss.
            boolean boss = victim.getMaxHealth() >= CrossEvolutionConfig.bossHealthThreshold();
            CrossEvolutionData.addKill(race, entityType, boss);
            RaceAPI.getRaceFrom(player).markDirty();
        });
    }
}
