// Stand-in for Tensura's RaceHelper (not on Maven Central): evolves an entity into another race.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RaceHelper {
    private RaceHelper() {
    }

    // The new race is set first (SET_RACE; a refusal evolves nothing), then the race left sees the finished transition.
    public static boolean evolveRace(LivingEntity entity, ManasRace race, boolean notify) {
        Races races = RaceAPI.getRaceFrom(entity);
        ManasRaceInstance old = races.getRace().orElse(null);
        ManasRaceInstance next = race.createDefaultInstance();
        if (!races.setRace(next, true)) return false;
        if (old != null) old.onRaceEvolution(entity, next);
        if (notify && entity instanceof Player player) {
            player.sendSystemMessage(Component.translatable("tensura.race.evolved", race.getName()));
        }
        return true;
    }
}
