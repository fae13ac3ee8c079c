// Stand-in for ManasCore's RaceEvents (not on Maven Central): the event fired when an entity's race is set.
package io.github.manasmods.manascore.race.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

public final class RaceEvents {
    public static final Event<SetRaceEvent> SET_RACE = EventFactory.createEventResult();

    private RaceEvents() {
    }

    // Fired before the race is set; interruptFalse keeps the old race.
    @FunctionalInterface
    public interface SetRaceEvent {
        EventResult set(@Nullable ManasRaceInstance oldInstance, LivingEntity entity, ManasRaceInstance newInstance,
                boolean fromEvolution, Changeable<Runnable> appliedCallback, Changeable<Runnable> consumeCallback);
    }
}
