// Stand-in for Tensura's RaceUtils (not on Maven Central): race checks on an entity.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.data.TensuraRaceTags;

import net.minecraft.world.entity.LivingEntity;

public final class RaceUtils {
    private RaceUtils() {
    }

    // Whether the entity's race still grants creative flight.
    public static boolean canStillFly(LivingEntity entity) {
        ManasRaceInstance instance = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
        return instance != null && instance.is(TensuraRaceTags.HAS_CREATIVE_FLIGHT);
    }
}
