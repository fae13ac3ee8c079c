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
        private boolean dirty;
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
        Changeable<Runnable> applied = Changeable.of(null);
        Changeable<Runnable> consume = Changeable.of(null);
        if (RaceEvents.SET_RACE.invoker().set(data.race, entity, instance, fromEvolution, applied, consume).isFalse()) {
            return false;
        }
        data.race = instance;
        markDirty();
        if (applied.get() != null) applied.get().run();
        if (fromEvolution && consume.get() != null) consume.get().run();
        return true;
    }

    public void markDirty() {
        data.dirty = true;
    }

    public boolean isDirty() {
        return data.dirty;
    }
}
