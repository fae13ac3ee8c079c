// Stand-in for NeoForge's MobEffectEvent (not on Maven Central): events about effects on a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class MobEffectEvent extends Event {
    private final LivingEntity entity;
    private final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        this.entity = entity;
        this.effectInstance = effectInstance;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Fired before an effect is added; DO_NOT_APPLY keeps it off. */
    public static class Applicable extends MobEffectEvent {
        /**
         * No APPLY result here.
         */
        public enum Result { DEFAULT, DO_NOT_APPLY }

        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance effectInstance) {
            super(entity, effectInstance);
        }

        public void setResult(Result result) {
            this.result = result;
        }

        /**
         * DEFAULT gives true; NeoForge instead asks canBeAffected.
         */
        public boolean getApplicationResult() {
            return result != Result.DO_NOT_APPLY;
        }
    }
}
