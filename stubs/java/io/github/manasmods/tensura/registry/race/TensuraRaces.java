// Stand-in for Tensura's race registrations (not on Maven Central): five lineages of Tensura races in ManasCore's race registry.
package io.github.manasmods.tensura.registry.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement.AwakenRequirement;
import io.github.manasmods.tensura.race.template.EvolutionRequirement.EPRequirement;
import io.github.manasmods.tensura.race.template.EvolutionRequirement.ItemConsumeRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraItems;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TensuraRaces {
    private TensuraRaces() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }

    private static ManasSkill skill(String path) {
        return new ManasSkill(id(path));
    }

    private static TensuraRace race(String path, double aura, double magicule, double health, double attack) {
        TensuraRace race = new TensuraRace(aura, magicule, health, attack);
        RaceAPI.getRaceRegistry().register(id(path), () -> race);
        return race;
    }

    private static EPRequirement ep(double value) {
        return new EPRequirement(value);
    }

    // Binds the tag to each race's registry holder, as the game does from a tag file.
    private static void tag(TagKey<ManasRace> tag, String... paths) {
        for (String path : paths) {
            RaceAPI.getRaceRegistry().getHolder(id(path)).bindTags(List.of(tag));
        }
    }

    // Lineages: human, slime, demon (spiritual), undead, harpy; EP requirements rise by stage.
    public static void register() {
        ManasSkill magicSense = skill("magic_sense");

        race("human", 1_000, 1_000, 20, 1).evolvesTo("tensura:enlightened_human");
        race("enlightened_human", 8_000, 8_000, 24, 2).requires(ep(20_000), 100)
                .learnable(skill("thought_acceleration")).evolvesTo("tensura:sage");
        race("sage", 40_000, 50_000, 30, 3).requires(ep(100_000), 60)
                .requires(new ItemConsumeRequirement(TensuraItems.MAGIC_ORE, 4), 40)
                .spiritAffinity(Element.FIRE, 150).skills(magicSense).evolvesTo("tensura:saint");
        race("saint", 200_000, 250_000, 40, 5).requires(ep(400_000), 50).requires(new AwakenRequirement(), 50)
                .spiritAffinity(Element.LIGHT, 300).skills(magicSense, skill("holy_aura"));

        race("slime", 500, 1_500, 10, 1).ability(100)
                .skills(skill("self_regeneration"), skill("predator")).evolvesTo("tensura:metal_slime");
        race("metal_slime", 4_000, 8_000, 16, 2).requires(ep(10_000), 100)
                .modifier(Attributes.KNOCKBACK_RESISTANCE, 0.2, Operation.ADD_VALUE).evolvesTo("tensura:demon_slime");
        race("demon_slime", 30_000, 60_000, 30, 4).requires(ep(80_000), 100)
                .spiritAffinity(Element.DARKNESS, 200).skills(magicSense).evolvesTo("tensura:god_slime");
        race("god_slime", 600_000, 1_200_000, 60, 8).requires(ep(1_500_000), 100)
                .spiritAffinity(Element.WATER, 400).skills(magicSense, skill("infinite_regeneration"));

        race("lesser_demon", 1_000, 4_000, 14, 2).ability(200)
                .modifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 20, Operation.ADD_VALUE).evolvesTo("tensura:greater_demon");
        race("greater_demon", 10_000, 40_000, 24, 4).requires(ep(50_000), 100)
                .modifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 60, Operation.ADD_VALUE).evolvesTo("tensura:arch_demon");
        race("arch_demon", 60_000, 200_000, 40, 6).requires(ep(300_000), 100).awakensTo("tensura:demon_lord")
                .spiritAffinity(Element.DARKNESS, 300);
        race("demon_lord", 400_000, 1_600_000, 80, 10).requires(ep(1_000_000), 50).requires(new AwakenRequirement(), 50)
                .skills(skill("demon_lord_haki"));

        race("ghoul", 1_500, 1_000, 18, 2).ability(50).evolvesTo("tensura:vampire");
        race("vampire", 12_000, 18_000, 26, 4).requires(ep(30_000), 100).ability(120)
                .skills(skill("blood_drain")).evolvesTo("tensura:vampire_lord");
        race("vampire_lord", 90_000, 150_000, 44, 6).requires(ep(250_000), 100).harvestFestivalTo("tensura:demon_lord")
                .spiritAffinity(Element.DARKNESS, 150);

        race("harpy", 2_000, 1_000, 16, 2).ability(80).spiritAffinity(Element.WIND, 100)
                .modifier(Attributes.MOVEMENT_SPEED, 0.1, Operation.ADD_MULTIPLIED_BASE)
                .evolvesTo("tensura:harpy_queen");
        race("harpy_queen", 25_000, 20_000, 28, 4).requires(ep(60_000), 100).spiritAffinity(Element.WIND, 300)
                .modifier(Attributes.MOVEMENT_SPEED, 0.2, Operation.ADD_MULTIPLIED_BASE);

        tag(TensuraRaceTags.SPIRITUAL, "lesser_demon", "greater_demon", "arch_demon");
        tag(TensuraRaceTags.HAS_CREATIVE_FLIGHT, "arch_demon", "demon_lord");
        tag(TensuraRaceTags.CAN_GLIDE, "greater_demon", "vampire_lord", "harpy", "harpy_queen");
    }
}
