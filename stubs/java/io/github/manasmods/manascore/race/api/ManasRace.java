// Stand-in for ManasCore's ManasRace (not on Maven Central): a registered race with its evolutions, skills, modifiers and ability.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public abstract class ManasRace {
    private final List<ResourceLocation> evolutions = new ArrayList<>();
    private final List<ManasSkill> intrinsicSkills = new ArrayList<>();
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    // The first evolution named is the default one.
    public ManasRace evolvesTo(String... ids) {
        for (String id : ids) evolutions.add(ResourceLocation.parse(id));
        return this;
    }

    public ManasRace skills(ManasSkill... skills) {
        intrinsicSkills.addAll(List.of(skills));
        return this;
    }

    // Called once the race is registered: the modifier is named after the race.
    public ManasRace modifier(Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
        ResourceLocation id = getRegistryName();
        modifiers.put(attribute, new AttributeModifier(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "race/" + id.getPath()), amount, operation));
        return this;
    }

    public ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getId(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id.getNamespace() + ".race." + id.getPath());
    }

    public MutableComponent getRaceDescription() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id.getNamespace() + ".race." + id.getPath() + ".description");
    }

    public ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        List<ManasRace> next = new ArrayList<>();
        for (ResourceLocation id : evolutions) {
            ManasRace race = RaceAPI.getRaceRegistry().get(id);
            if (race != null) next.add(race);
        }
        return next;
    }

    // Every registered race that names this one among its evolutions.
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ResourceLocation self = getRegistryName();
        List<ManasRace> previous = new ArrayList<>();
        for (Map.Entry<?, ManasRace> entry : RaceAPI.getRaceRegistry().entrySet()) {
            if (entry.getValue().evolutions.contains(self)) previous.add(entry.getValue());
        }
        return previous;
    }

    @Nullable
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return evolutions.isEmpty() ? null : RaceAPI.getRaceRegistry().get(evolutions.getFirst());
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        return List.copyOf(intrinsicSkills);
    }

    public Map<Holder<Attribute>, AttributeModifier> getAttributeModifiers() {
        return new LinkedHashMap<>(modifiers);
    }

    // Every race here is a Tensura race, which works these out.
    public abstract float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity);

    public abstract boolean canActivateAbility(ManasRaceInstance instance, LivingEntity entity);

    public abstract void onActivateAbility(ManasRaceInstance instance, LivingEntity entity);

    public void onReleaseAbility(ManasRaceInstance instance, LivingEntity entity, int heldTicks) {
    }

    public abstract boolean onHeldAbility(ManasRaceInstance instance, LivingEntity entity, int heldTicks);
}
