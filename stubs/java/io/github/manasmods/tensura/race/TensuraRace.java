// Stand-in for Tensura's TensuraRace (not on Maven Central): a race with base stats, weighted evolution requirements, special evolutions and an R ability.
package io.github.manasmods.tensura.race;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class TensuraRace extends ManasRace {
    private final double aura;
    private final double magicule;
    private final double health;
    private final double attack;
    private final Map<EvolutionRequirement, Float> requirements = new LinkedHashMap<>();
    private final List<ManasSkill> learnable = new ArrayList<>();
    private final Map<Element, Double> spiritAffinity = new EnumMap<>(Element.class);
    private ResourceLocation awakening;
    private ResourceLocation harvestFestival;
    private double abilityCost = -1;

    // The upper bounds of the aura and magicule ranges; each range starts at half its bound.
    public TensuraRace(double aura, double magicule, double health, double attack) {
        this.aura = aura;
        this.magicule = magicule;
        this.health = health;
        this.attack = attack;
    }

    // Weights of one race's requirements add up to 100.
    public TensuraRace requires(EvolutionRequirement requirement, float weight) {
        requirements.put(requirement, weight);
        return this;
    }

    public TensuraRace learnable(ManasSkill... skills) {
        learnable.addAll(List.of(skills));
        return this;
    }

    public TensuraRace spiritAffinity(Element element, double affinity) {
        spiritAffinity.put(element, affinity);
        return this;
    }

    public TensuraRace awakensTo(String id) {
        awakening = ResourceLocation.parse(id);
        return this;
    }

    public TensuraRace harvestFestivalTo(String id) {
        harvestFestival = ResourceLocation.parse(id);
        return this;
    }

    // The R ability: costs magicule to start, then a twentieth of that per tick held.
    public TensuraRace ability(double magiculeCost) {
        abilityCost = magiculeCost;
        return this;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(aura / 2, aura);
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(magicule / 2, magicule);
    }

    public double getBaseHealth() {
        return health;
    }

    public double getBaseAttackDamage() {
        return attack;
    }

    // What it takes to evolve into this race from the given instance.
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        return new LinkedHashMap<>(requirements);
    }

    // Each requirement adds its weight times its progress; the sum is a percentage.
    @Override
    public float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity) {
        Map<EvolutionRequirement, Float> weighted = getEvolutionRequirements(instance, entity);
        if (weighted.isEmpty()) return 100F;
        float total = 0F;
        for (Map.Entry<EvolutionRequirement, Float> entry : weighted.entrySet()) {
            total += entry.getValue() * Math.max(0F, Math.min(1F, entry.getKey().getProgress(instance, entity)));
        }
        return Math.max(0F, Math.min(100F, total));
    }

    @Nullable
    public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return awakening == null ? null : RaceAPI.getRaceRegistry().get(awakening);
    }

    @Nullable
    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return harvestFestival == null ? null : RaceAPI.getRaceRegistry().get(harvestFestival);
    }

    public List<ManasSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        return List.copyOf(learnable);
    }

    // Higher spirit levels are harder to call: the affinity is divided by the level's rank.
    public double getElementalSpiritsChance(Element element, SpiritualMagic.SpiritLevel level) {
        return Math.min(100.0, spiritAffinity.getOrDefault(element, 0.0) / (level.ordinal() + 1));
    }

    @Override
    public boolean canActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        return abilityCost >= 0 && TensuraStorages.getExistenceFrom(entity).getMagicule() >= abilityCost;
    }

    @Override
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        if (!canActivateAbility(instance, entity)) return;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(existence.getMagicule() - abilityCost);
        existence.markDirty();
    }

    @Override
    public boolean onHeldAbility(ManasRaceInstance instance, LivingEntity entity, int heldTicks) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double drain = abilityCost / 20;
        if (abilityCost < 0 || heldTicks >= 100 || existence.getMagicule() < drain) return false;
        existence.setMagicule(existence.getMagicule() - drain);
        existence.markDirty();
        return true;
    }
}
