package dev.jaldevik.crossevolution.requirement;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;

/**
 * Completes the spirit → material transformation.
 *
 * <p>When a spirit race (spiritual tag) is replaced by a material race, the
 * spiritual form flag is cleared so the entity becomes fully material.
 * Evolving from a material race into a spiritual one never sets the flag.
 */
public final class MaterializationGate {
    private MaterializationGate() {
    }

    /**
     * Called after {@code oldRace} was replaced by {@code newRace} on
     * {@code entity}. Clears the spiritual form when the old race was spiritual
     * and the new one is not. Runs on the server only; failures are ignored.
     */
    public static void onEvolution(ManasRaceInstance oldRace, ManasRaceInstance newRace, LivingEntity entity) {
        // Every failure, including a null entity, is swallowed, so evolution never aborts here.
        try {
            if (entity.level().isClientSide()) return;
            // Only a spiritual-to-material change clears the flag; other changes leave it as is.
            if (MaterializationGate.isSpiritualRace(oldRace) && !MaterializationGate.isSpiritualRace(newRace)) {
                TensuraStorages.getExistenceFrom(entity).setSpiritualForm(false);
            }
        } catch (Throwable ignored) {
        }
    }

    static boolean isSpiritualRace(ManasRaceInstance instance) {
        try {
            // A null instance or a failing tag check counts as not spiritual.
            return instance != null && instance.is(TensuraRaceTags.SPIRITUAL);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
