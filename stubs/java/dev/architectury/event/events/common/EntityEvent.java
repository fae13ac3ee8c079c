// Stand-in for Architectury's EntityEvent (not on Maven Central): the entity events the mod listens to (a living entity's death).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvent {
    /** Fired as a living entity dies; a false result keeps it alive. */
    Event<LivingDeath> LIVING_DEATH = EventFactory.createEventResult();

    @FunctionalInterface
    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }
}
