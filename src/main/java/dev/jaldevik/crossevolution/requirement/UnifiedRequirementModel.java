package dev.jaldevik.crossevolution.requirement;

import dev.jaldevik.crossevolution.CrossEvolutionServices;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.path.PathRelation;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;
import dev.jaldevik.crossevolution.stage.EvolutionStage;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The one EP figure behind /crossevo cost, the EP gate on Tensura's evolution request, Tensura's
 * progress bar and the map's requirement lines.
 *
 * <p>tier cost = the config profile of the target's scanned tier (ALIGNED, rank 1; a race rule's
 * ep replaces it); base = max(native EP, tier cost) when the native floor is on, else the tier
 * cost; final = round(base x escalation), escalation growing with the evolutions already made.
 * A target with no scanned tier has no tier cost, so its base is its native EP alone.
 */
public final class UnifiedRequirementModel {
    private UnifiedRequirementModel() {
    }

    /**
     * Every lookup failure falls back to an empty requirement map, tier 0 or "not natural", so an
     * unscanned or unregistered target gets a result instead of an exception.
     */
    public static EffectiveRequirement calculate(ManasRaceInstance current, LivingEntity entity, ResourceLocation targetId) {
        Map<EvolutionRequirement, Float> requirements = nativeRequirements(current, entity, targetId);
        // Only the largest native EP requirement counts as the native EP figure.
        double nativeEp = RequirementMath.scanNativeEp(requirements).maxValue();
        List<EffectiveRequirement.NativeRequirement> others = nonEpRequirements(requirements, current, entity);
        int tier = tier(entity, targetId);
        double ceEp = tierCost(targetId, tier);
        // A natural target is one of the current race's native next races; natural evolutions
        // never get the extra awakening gate.
        boolean natural = isNatural(current, entity, targetId);
        // A cross evolution into a Supreme or higher race needs an awakening, unless the target's
        // own requirements already ask for one.
        boolean awakeningGate = !natural && tier >= EvolutionStage.SUPREME.tier()
                && others.stream().noneMatch(req -> req.type() == EffectiveRequirement.RequirementType.AWAKENING);
        // The final EP uses the same finalEp path as calculateFinalCeEp, so the command, gate and
        // bar show one figure.
        return new EffectiveRequirement(targetId, finalEp(current, nativeEp, ceEp), nativeEp, ceEp, others,
                awakeningGate ? new CEAwakeningRequirement() : null, natural);
    }

    /** The final EP for a target whose native EP the caller already read; 0 or less means no EP gate. */
    public static double calculateFinalCeEp(ManasRaceInstance current, LivingEntity entity, ResourceLocation targetId, double nativeEp) {
        return finalEp(current, nativeEp, tierCost(targetId, tier(entity, targetId)));
    }

    /** 1 + evolutions made x percent/100, capped by the config (see CrossEvolutionConfig.escalationOf). */
    public static double escalationMultiplier(ManasRaceInstance current, LivingEntity entity) {
        // Only the race instance's evolution count feeds the multiplier.
        return escalation(current);
    }

    private static double escalation(ManasRaceInstance current) {
        // A null race instance counts as zero evolutions, so the multiplier is the config's value
        // for 0.
        return CrossEvolutionConfig.escalationMultiplier(current == null ? 0 : CrossEvolutionData.evolutionCount(current));
    }

    private static double finalEp(ManasRaceInstance current, double nativeEp, double tierCost) {
        // NaN, infinite and negative native EP all count as 0. For example, native 8000 against
        // tier cost 5000 with escalation 1.2 and the floor on gives 8000 x 1.2 = 9600 before the
        // cost math.
        double nativeFloor = Double.isFinite(nativeEp) ? Math.max(0.0, nativeEp) : 0.0;
        double base = CrossEvolutionConfig.respectNativeEp() ? Math.max(nativeFloor, tierCost) : tierCost;
        // The config's cost math runs after escalation, with the same ALIGNED, rank 1 profile that
        // tierCost reads.
        return CrossEvolutionConfig.applyCostMath(base * escalation(current), PathRelation.ALIGNED, 1);
    }

    private static double tierCost(ResourceLocation targetId, int tier) {
        // Tier 0 marks a target missing from the catalog, so it has no tier cost.
        if (targetId == null || tier <= 0) return 0.0;
        return CrossEvolutionConfig.profile(targetId, tier, PathRelation.ALIGNED, 1).ep();
    }

    // The target's tier from the scanned catalog, or 0 when it is not there.
    private static int tier(LivingEntity entity, ResourceLocation targetId) {
        if (targetId == null) return 0;
        try {
            // The catalog is keyed by the id's string form.
            RaceCatalogEntry entry = CrossEvolutionServices.get(entity).entries().get(targetId.toString());
            // Any failure reading the catalog is treated as an unscanned target.
            return entry == null || entry.resolved() == null ? 0 : entry.resolved().stage().tier();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static boolean isNatural(ManasRaceInstance current, LivingEntity entity, ResourceLocation targetId) {
        if (current == null || targetId == null) return false;
        try {
            return CrossEvolutionEngine.nativeNextIds(current.getRaceId(), entity).contains(targetId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Map<EvolutionRequirement, Float> nativeRequirements(ManasRaceInstance current, LivingEntity entity, ResourceLocation targetId) {
        try {
            // A null map and any failure both become an empty map, so later steps can iterate
            // without checks.
            Map<EvolutionRequirement, Float> requirements = targetId == null ? null
                    : CrossEvolutionEngine.officialRequirements(RaceAPI.getRaceRegistry().get(targetId), current, entity);
            return requirements == null ? Map.of() : requirements;
        } catch (Throwable ignored) {
            return Map.of();
        }
    }

    // The non-EP requirements, ordered by type and then label so the lead objective is stable.
    private static List<EffectiveRequirement.NativeRequirement> nonEpRequirements(
            Map<EvolutionRequirement, Float> requirements, ManasRaceInstance current, LivingEntity entity) {
        List<EffectiveRequirement.NativeRequirement> result = new ArrayList<>();
        for (EvolutionRequirement requirement : requirements.keySet()) {
            // EP requirements are left out, because EP is carried by the final EP figure instead.
            if (requirement == null || requirement instanceof EvolutionRequirement.EPRequirement) continue;
            result.add(new EffectiveRequirement.NativeRequirement(requirement, label(requirement, current, entity), type(requirement)));
        }
        result.sort(Comparator.comparing((EffectiveRequirement.NativeRequirement req) -> req.type())
                .thenComparing(EffectiveRequirement.NativeRequirement::displayLabel));
        // The returned list is immutable.
        return List.copyOf(result);
    }

    private static String label(EvolutionRequirement requirement, ManasRaceInstance current, LivingEntity entity) {
        try {
            String text = requirement.getRequirementComponent(current, entity).getString();
            if (text != null && !text.isBlank()) return text.trim();
        } catch (Throwable ignored) {
        }
        // A blank or failing label falls back to the requirement's class name.
        return requirement.getClass().getSimpleName();
    }

    // Classified by the requirement's class name, since add-ons bring their own requirement kinds.
    private static EffectiveRequirement.RequirementType type(EvolutionRequirement requirement) {
        String name = requirement.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // Order matters: a class name containing both "item" and "kill" is classed as ITEM.
        if (name.contains("item")) return EffectiveRequirement.RequirementType.ITEM;
        // "boss" is tested before "kill", so a boss-kill class is not classed as a plain KILL.
        if (name.contains("boss")) return EffectiveRequirement.RequirementType.BOSS_KILL;
        if (name.contains("kill")) return EffectiveRequirement.RequirementType.KILL;
        if (name.contains("skill") || name.contains("master")) return EffectiveRequirement.RequirementType.SKILL_MASTERY;
        if (name.contains("awak")) return EffectiveRequirement.RequirementType.AWAKENING;
        if (name.contains("reincarn")) return EffectiveRequirement.RequirementType.REINCARNATION;
        return EffectiveRequirement.RequirementType.OTHER;
    }
}
