// Stand-in for ManasCore's Races storage (not on Maven Central): the race an entity holds, set through SET_RACE.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.network.api.util.Changeable;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public final class Races {
    private final LivingEntity entity;
    private final Data data;

    static final class Data {
        private ManasRaceInstance race;
    }

    Races(LivingEntity entity, Data data) {
        this.entity = entity;
        this.data = data;
    }

    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(data.race);
    }

    // Returns false when a SET_RACE listener refused the change.
    public boolean setRace(ManasRaceInstance instance, boolean fromEvolution) {
        // No listener here hands back a task through the callbacks.
        if (RaceEvents.SET_RACE.invoker().set(data.race, entity, instance, fromEvolution, Changeable.of(null),
                Changeable.of(null)).isFalse()) {
            return false;
        }
        data.race = instance;
        return true;
    }

    // One storage serves the server and the client here, so a change needs no sync.
    public void markDirty() {
    }
}
