// Stand-in for Minecraft's LivingEntity (not on Maven Central): an entity with health, effects and attributes, hurt and healed through the game's events.
package net.minecraft.world.entity;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new ConcurrentHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /** Every attribute is present, at its default until changed. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Minecraft gives null for an attribute the entity lacks. Here every attribute starts at
        // its default, so a player's speed is 0.7, not Minecraft's 0.1.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isAlive() {
        return !isDeadOrDying();
    }

    /** Heals through NeoForge's LivingHealEvent, which may change or cancel the amount. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (!event.isCanceled() && event.getAmount() > 0.0F && health > 0.0F) {
            setHealth(health + event.getAmount());
        }
    }

    /** Damages through NeoForge's LivingIncomingDamageEvent; a lethal hit makes the entity die. */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return false;
        }
        // No armor, invulnerability time or absorption applies here, unlike Minecraft.
        setHealth(health - event.getAmount());
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Architectury's LIVING_DEATH runs first; a false result keeps the entity from dying. */
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        EventResult result = EntityEvent.LIVING_DEATH.invoker().die(this, source);
        if (result.isFalse()) {
            return;
        }
        dead = true;
    }

    /** Brings the entity back at full health with no effects (as a respawn does). */
    public void revive() {
        dead = false;
        health = getMaxHealth();
        synchronized (effects) {
            effects.clear();
        }
    }

    public boolean isDead() {
        return dead;
    }

    /** Adds the effect unless MobEffectEvent.Applicable turns it away; a weaker or shorter one does not replace a stronger one. */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect));
        if (!event.getApplicationResult()) {
            return false;
        }
        synchronized (effects) {
            MobEffectInstance old = effects.get(effect.getEffect());
            if (old != null && (old.getAmplifier() > effect.getAmplifier()
                    || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
                return false;
            }
            // Minecraft keeps a replaced weaker effect to resume later; here it is dropped.
            effects.put(effect.getEffect(), effect);
        }
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        synchronized (effects) {
            return List.copyOf(effects.values());
        }
    }

    @Override
    public void tick() {
        super.tick();
        synchronized (effects) {
            effects.values().removeIf(effect -> !effect.tick());
        }
    }
}
