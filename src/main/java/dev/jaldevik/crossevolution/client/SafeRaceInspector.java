/*
 * Builds the client-side detail lines for one catalog race, turning race data, grant profiles and
 * requirement calculations into lists of chat components. inspect is the single entry point. It
 * calls one builder per section and passes each the same error set, category map and one-element
 * dataError flag, which most builders fill in when a lookup throws instead of letting it escape.
 * Each section falls back to its own line, such as an unavailable or none message, or to an empty
 * list, so a failing section leaves the others in place. Stats are read by reflection, so a race
 * class without a given getter simply contributes no line for it.
 */
package dev.jaldevik.crossevolution.client;

import com.mojang.datafixers.util.Pair;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.engine.perks.PerkDefinition;
import dev.jaldevik.crossevolution.engine.perks.PerkRegistry;
import dev.jaldevik.crossevolution.requirement.EffectiveRequirement;
import dev.jaldevik.crossevolution.requirement.UnifiedRequirementModel;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;
import dev.jaldevik.crossevolution.stage.RaceGrantProfile;
import dev.jaldevik.crossevolution.util.EpFormat;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** Client-only, nullable snapshot of detail fields that must never take down a catalog render. */
public final class SafeRaceInspector {

    /**
     * The exact chance that counts as a guaranteed spirit in elementalAffinity. The comparison
     * uses ==, so a chance such as 99.999 is not listed.
     */
    private static final double GUARANTEED_CHANCE = 100.0D;

    private SafeRaceInspector() {
    }

    public static RaceDetails inspect(ManasRaceInstance current, LocalPlayer player,
                                      RaceCatalogEntry entry, CrossEvolutionEngine.RoutePlan route) {
        ManasRace race = entry.race();
        LinkedHashSet<String> errors = new LinkedHashSet<>();
        Map<String, String> categories = new LinkedHashMap<>();
        // dataError is a one-element array so the static builders can set the shared flag, which a
        // plain boolean parameter could not do.
        boolean[] dataError = {false};
        Component description = null;
        try {
            description = LocalizationHelper.safeDescription(race.getRaceDescription());
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("description:" + throwable.getClass().getSimpleName());
            categories.put("description", "unavailable");
        }

        List<Component> stats = stats(race, errors, categories, dataError);
        List<Component> ranking = ranking(entry, errors, categories, dataError);
        List<Component> skills = skills(race, player, errors, categories, dataError);
        // With no power data the entry uses RaceGrantProfile.unknown(). That same profile is both
        // rendered as body modifiers and returned inside the details.
        RaceGrantProfile grants = entry.power() != null ? entry.power().grants() : RaceGrantProfile.unknown();
        List<Component> bodyModifiers = bodyModifiers(grants, errors, categories, dataError);
        List<Component> elementalAffinity = elementalAffinity(race, errors, categories, dataError);
        List<Component> learnableAbilities = learnableAbilities(race, player, errors, categories, dataError);
        List<Component> requirements = requirements(current, player, entry, route, errors, categories, dataError);
        // mutationPerk takes none of the error holders, so a failure there never marks the details
        // as having a data error.
        List<Component> mutationPerk = mutationPerk(current);

        // errors is copied to an immutable set here. categories is passed as the same
        // LinkedHashMap the builders filled, which keeps their insertion order.
        return new RaceDetails(description, stats, ranking, skills, bodyModifiers,
                elementalAffinity, learnableAbilities, requirements,
                dataError[0], grants, Set.copyOf(errors), categories, mutationPerk);
    }

    /** The mutation perk recorded on the current race instance, with its origin race.
     *  Empty when the instance carries no mutation perk. */
    private static List<Component> mutationPerk(ManasRaceInstance current) {
        // Any throwable, whether from the data lookup, the registry or translation, yields an
        // empty list without touching the error holders.
        try {
            if (current == null) return List.of();
            String id = CrossEvolutionData.mutationPerk(current);
            // An empty id means no perk. The id must also resolve in PerkRegistry, otherwise
            // nothing is shown and an unknown id is dropped without notice.
            if (id.isEmpty()) return List.of();
            PerkDefinition definition = PerkRegistry.byId(id);
            if (definition == null) return List.of();
            List<Component> out = new ArrayList<>();
            // Dimmed so it reads as flavor+effect, not a requirement line.
            out.add(Component.literal("• ").append(Component.translatable(definition.nameKey()))
                    .append(Component.literal(" — ")).append(Component.translatable(definition.description()))
                    .withColor(CrossEvolutionTheme.GOLD));
            // The origin line is optional. With no recorded origin the list holds only the perk
            // line.
            ResourceLocation origin = CrossEvolutionData.mutationOrigin(current);
            if (origin != null) {
                // Secondary gray tone.
                out.add(Component.translatable("cross_evolution.map.perk_origin", display(origin))
                        .withColor(0xAAAAAA));
            }
            return List.copyOf(out);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private static List<Component> ranking(RaceCatalogEntry entry, Set<String> errors,
                                           Map<String, String> categories, boolean[] dataError) {
        // Shows the resolved stage name of the entry. A null resolved value or stage throws here,
        // and the catch turns it into the unavailable line and a ranking category mark.
        try {
            List<Component> out = new ArrayList<>();
            out.add(Component.translatable("cross_evolution.map.rank.final", entry.resolved().stage().name()));
            return List.copyOf(out);
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("ranking:" + throwable.getClass().getSimpleName());
            categories.put("ranking", "unavailable");
            return List.of(Component.translatable("cross_evolution.map.unavailable"));
        }
    }

    /**
     * Each getter is looked up by name through invoke, so a race without one yields null rather
     * than an error. Only a getter that exists and throws sets dataError. Results that are not
     * Numbers also become null, and their line is skipped.
     */
    private static List<Component> stats(ManasRace race, Set<String> errors, Map<String, String> categories,
                                         boolean[] dataError) {
        Object instanceConfig = invoke(race, "getDefaultConfig", dataError, errors);
        Double aura = rangeMax(invoke(race, "getBaseAuraRange", dataError, errors));
        Double magicule = rangeMax(invoke(race, "getBaseMagiculeRange", dataError, errors));
        Double health = number(invoke(race, "getBaseHealth", dataError, errors));
        Double spiritual = number(invoke(race, "getBaseSpiritualHealth", dataError, errors));
        Double attack = number(invoke(race, "getBaseAttackDamage", dataError, errors));
        Double attackSpeed = number(invoke(race, "getBaseAttackSpeed", dataError, errors));
        Double movement = number(invoke(race, "getMovementSpeed", dataError, errors));
        Double size = number(invoke(race, "getPlayerSize", dataError, errors));
        // Some race instances expose these through their default config instead.
        if (instanceConfig != null) {
            // Config fallbacks apply only to stats still null after the race getters. Health and
            // spiritual add the config value to a fixed base: a config max health of 10 gives 30,
            // and a spiritual value of 40 gives 100. If the config getter is missing, add returns
            // null and the stat stays absent.
            if (health == null) health = add(20.0D, number(invoke(instanceConfig, "getMaxHealth", dataError, errors)));
            if (spiritual == null) spiritual = add(60.0D, number(invoke(instanceConfig, "getMaxSpiritualHealth", dataError, errors)));
            if (attack == null) attack = number(invoke(instanceConfig, "getAttack", dataError, errors));
            if (attackSpeed == null) attackSpeed = number(invoke(instanceConfig, "getAttackSpeed", dataError, errors));
            if (movement == null) movement = number(invoke(instanceConfig, "getMovementSpeed", dataError, errors));
            if (size == null) size = number(invoke(instanceConfig, "getSize", dataError, errors));
        }
        // EP is the sum of the upper bounds of the aura and magicule ranges; ranges ending at 500
        // and 1500 give 2000. If either range is missing, or is not a Pair with a numeric second
        // value, no EP line is shown.
        Double ep = aura != null && magicule != null ? aura + magicule : null;
        List<Component> out = new ArrayList<>();
        addStat(out, "cross_evolution.map.stat.ep", ep);
        addStat(out, "cross_evolution.map.stat.magicules", magicule);
        addStat(out, "cross_evolution.map.stat.hp", health);
        addStat(out, "cross_evolution.map.stat.spiritual", spiritual);
        addStat(out, "cross_evolution.map.stat.attack", attack);
        addStat(out, "cross_evolution.map.stat.attack_speed", attackSpeed);
        addStat(out, "cross_evolution.map.stat.movement", movement);
        addStat(out, "cross_evolution.map.stat.size", size);
        // The unavailable line appears only when every stat is absent. It marks the category but
        // not dataError, since absent getters are not treated as errors.
        if (out.isEmpty()) {
            out.add(Component.translatable("cross_evolution.map.unavailable"));
            categories.put("stats", "unavailable");
        }
        return List.copyOf(out);
    }

    private static List<Component> skills(ManasRace race, LocalPlayer player, Set<String> errors,
                                          Map<String, String> categories, boolean[] dataError) {
        try {
            // A fresh default instance is created only to query the intrinsic skills and is not
            // kept.
            ManasRaceInstance probe = race.createDefaultInstance();
            List<ManasSkill> skills = race.getIntrinsicSkills(probe, player);
            if (skills == null || skills.isEmpty()) {
                return List.of(Component.translatable("cross_evolution.map.none"));
            }
            // Null skills are dropped. Each name is resolved on its own, so a skill whose name
            // throws falls back to its registry id, or '?', without losing the rest.
            return skills.stream()
                    .filter(Objects::nonNull)
                    .<Component>map(skill -> {
                        try {
                            return Component.literal("• ").append(skill.getName());
                        } catch (Throwable throwable) {
                            dataError[0] = true;
                            errors.add("skill-name:" + throwable.getClass().getSimpleName());
                            ResourceLocation id = skill.getRegistryName();
                            return Component.literal("• " + (id == null ? "?" : id.toString()));
                        }
                    })
                    .sorted(Comparator.comparing(Component::getString))
                    .toList();
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("skills:" + throwable.getClass().getSimpleName());
            categories.put("skills", "unavailable");
            return List.of(Component.translatable("cross_evolution.map.unavailable"));
        }
    }

    /** Body modifiers formatted by {@link BodyModifierFormatter} instead of raw system keys.
     *  An empty result renders as "None". */
    private static List<Component> bodyModifiers(RaceGrantProfile grants, Set<String> errors,
                                                 Map<String, String> categories, boolean[] dataError) {
        try {
            // A null profile, a null modifier list and an empty list all render as the none line.
            // A non-empty list that the formatter turns into no lines renders the same way.
            if (grants == null || grants.bodyModifiers() == null || grants.bodyModifiers().isEmpty()) {
                return List.of(Component.translatable("cross_evolution.map.none"));
            }
            List<Component> formatted = BodyModifierFormatter.format(grants.bodyModifiers());
            // The formatter's list is returned as it is, without the List.copyOf used by the other
            // builders.
            return formatted.isEmpty()
                    ? List.of(Component.translatable("cross_evolution.map.none"))
                    : formatted;
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("body-modifiers:" + throwable.getClass().getSimpleName());
            categories.put("body_modifiers", "unavailable");
            return List.of(Component.translatable("cross_evolution.map.unavailable"));
        }
    }

    private static List<Component> elementalAffinity(ManasRace race, Set<String> errors,
                                                     Map<String, String> categories, boolean[] dataError) {
        // A race that is not a TensuraRace gets an empty list, so this section shows no lines at
        // all rather than a none line.
        if (!(race instanceof TensuraRace tensura)) {
            return List.of();
        }
        try {
            SpiritualMagic.SpiritLevel[] levels = SpiritualMagic.SpiritLevel.values();
            List<Element> elements = new ArrayList<>();
            // Unidentified is not a player-facing affinity.
            for (Element element : Element.values()) {
                if (element != Element.UNIDENTIFIED) {
                    elements.add(element);
                }
            }
            List<Component> out = new ArrayList<>();
            // For each element, the levels whose chance is exactly GUARANTEED_CHANCE are joined
            // with ', ' in SpiritLevel.values() order, so two qualifying levels read 'first,
            // second'. An element with no guaranteed level adds no line, so the whole result can
            // be empty.
            for (Element element : elements) {
                StringBuilder guaranteed = null;
                for (SpiritualMagic.SpiritLevel level : levels) {
                    if (tensura.getElementalSpiritsChance(element, level) == GUARANTEED_CHANCE) {
                        // The builder is created lazily. While it is null no level has qualified
                        // yet, which is why a separator only goes between names.
                        if (guaranteed == null) {
                            guaranteed = new StringBuilder();
                        } else {
                            guaranteed.append(", ");
                        }
                        guaranteed.append(level.getName().getString());
                    }
                }
                if (guaranteed != null) {
                    out.add(Component.translatable("cross_evolution.map.spirit_guaranteed",
                            element.getName(), guaranteed.toString()).withColor(0x55FF55));
                }
            }
            return List.copyOf(out);
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("elemental-affinity:" + throwable.getClass().getSimpleName());
            categories.put("elemental_affinity", "unavailable");
            // Evolution affinity is optional; never hide the rest of the details.
            return List.of();
        }
    }

    private static List<Component> learnableAbilities(ManasRace race, LocalPlayer player, Set<String> errors,
                                                      Map<String, String> categories, boolean[] dataError) {
        // Unlike elementalAffinity, a race that is not a TensuraRace gets the none line here.
        if (!(race instanceof TensuraRace tensura)) {
            return List.of(Component.translatable("cross_evolution.map.none"));
        }
        try {
            ManasRaceInstance probe = race.createDefaultInstance();
            // The learnable list is untyped. Entries that are null or not a ManasSkill are
            // skipped, and if every entry is skipped the none line is shown. Entries keep the
            // returned order; nothing is sorted.
            List<?> skills = tensura.getIntrinsicLearnable(probe, player);
            if (skills == null || skills.isEmpty()) {
                return List.of(Component.translatable("cross_evolution.map.none"));
            }
            List<Component> out = new ArrayList<>();
            for (Object raw : skills) {
                if (raw == null || !(raw instanceof ManasSkill skill)) continue;
                try {
                    out.add(Component.literal("• ").append(skill.getName()));
                } catch (Throwable t) {
                    ResourceLocation id = skill.getRegistryName();
                    out.add(Component.literal("• " + (id == null ? "?" : id.toString())));
                }
            }
            return out.isEmpty()
                    ? List.of(Component.translatable("cross_evolution.map.none"))
                    : List.copyOf(out);
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("learnable:" + throwable.getClass().getSimpleName());
            categories.put("learnable", "unavailable");
            return List.of(Component.translatable("cross_evolution.map.unavailable"));
        }
    }

    private static List<Component> requirements(ManasRaceInstance current, LocalPlayer player,
                                                RaceCatalogEntry entry, CrossEvolutionEngine.RoutePlan route,
                                                Set<String> errors, Map<String, String> categories, boolean[] dataError) {
        // Gates run in order, and the first that applies returns a single line. The order is: an
        // unparsable or excluded target, missing current race or player, a current race that is
        // Wastelander-locked, then an indirect route whose next step is a different race. Only
        // past these gates is the unified requirement calculated.
        ResourceLocation target = ResourceLocation.tryParse(entry.id());
        // An excluded or unparsable target returns unavailable without marking an error, unlike
        // the missing-context case below.
        if (target == null || CrossEvolutionConfig.isRaceExcluded(target)) {
            return List.of(Component.translatable("cross_evolution.map.unavailable"));
        }
        if (current == null || player == null) {
            dataError[0] = true;
            errors.add("requirements:missing-context");
            categories.put("requirements", "unavailable");
            return List.of(Component.translatable("cross_evolution.map.unavailable"));
        }
        if (CrossEvolutionEngine.isWastelanderLocked(current.getRaceId())) {
            return List.of(Component.translatable("cross_evolution.map.wastelander_gate"));
        }
        // On an indirect route only the race equal to route.nextStep() shows its requirements, and
        // every other target points at that next step. A null route or a direct one falls through.
        if (route != null && !route.direct() && !target.equals(route.nextStep())) {
            return List.of(Component.translatable("cross_evolution.map.route_next", display(route.nextStep())));
        }
        EffectiveRequirement requirement;
        try {
            // If the calculation throws, no partial list is returned and the whole section becomes
            // the unavailable line. After this point each block has its own catch, so a failure
            // only drops that block's line.
            requirement = UnifiedRequirementModel.calculate(current, player, target);
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("requirements:" + throwable.getClass().getSimpleName());
            categories.put("requirements", "unavailable");
            return List.of(Component.translatable("cross_evolution.map.unavailable"));
        }
        List<Component> out = new ArrayList<>();
        try {
            // A special native route lists its parent races joined with ' / '. The line counts as
            // satisfied when the current race, or any race in its recorded history, is one of
            // those parents. Parent ids that fail to parse are dropped.
            if (CrossEvolutionEngine.isSpecialNativeRoute(entry) && !entry.parents().isEmpty()) {
                List<ResourceLocation> parents = entry.parents().stream()
                        .map(ResourceLocation::tryParse).filter(Objects::nonNull).toList();
                boolean satisfied = parents.stream().anyMatch(parent -> parent.equals(current.getRaceId())
                        || CrossEvolutionData.history(current).contains(parent));
                String labels = parents.stream().map(SafeRaceInspector::display)
                        .collect(Collectors.joining(" / "));
                out.add(Component.translatable("cross_evolution.map.native_route", labels, satisfied ? "[✓]" : "[✗]")
                        .withColor(satisfied ? 0x55FF55 : 0xFF7777));
            }
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("native-route:" + throwable.getClass().getSimpleName());
        }
        // The first native (non-EP) objective leads with its progress; the rest are
        // summarized as a count only when there is more than one.
        try {
            List<EffectiveRequirement.NativeRequirement> nativeRequirements = requirement.nativeNonEpRequirements();
            if (!nativeRequirements.isEmpty()) {
                EffectiveRequirement.NativeRequirement lead = nativeRequirements.getFirst();
                // Test mode forces 100. Otherwise the progress fraction is scaled, capped at 100,
                // then truncated by the int cast, so 0.999 shows 99 and 1.5 shows 100. The color
                // changes only at 100.
                int progress = CrossEvolutionData.testMode(current) ? 100
                        : (int) Math.min(100f, lead.requirement().getProgress(current, player) * 100f);
                out.add(Component.translatable("cross_evolution.map.next_objective",
                        lead.requirement().getRequirementComponent(current, player))
                        .append(Component.translatable("cross_evolution.map.progress_pct", progress)
                                .withColor(progress >= 100 ? 0x55FF55 : 0xFFFFFF)));
                // With three native objectives, this extra line reports 2 more conditions.
                if (nativeRequirements.size() > 1) {
                    out.add(Component.translatable("cross_evolution.map.more_conditions", nativeRequirements.size() - 1)
                            .withColor(0x9FB3C8));
                }
            }
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("native-requirements:" + throwable.getClass().getSimpleName());
        }
        if (requirement.ceAwakeningRequirement() != null) {
            try {
                // The awakening gate is converted to a native EvolutionRequirement so it can reuse
                // the same progress and text calls as the lead objective.
                EvolutionRequirement gate = requirement.ceAwakeningRequirement().toNativeRequirement();
                int progress = CrossEvolutionData.testMode(current) ? 100
                        : (int) Math.min(100f, gate.getProgress(current, player) * 100f);
                Component line = Component.literal("• ").append(gate.getRequirementComponent(current, player))
                        // Same clamped, colored progress as the lead objective above.
                        .append(Component.translatable("cross_evolution.map.progress_pct", progress)
                                .withColor(progress >= 100 ? 0x55FF55 : 0xFFFFFF));
                out.add(line);
            } catch (Throwable throwable) {
                dataError[0] = true;
                errors.add("awaken-gate:" + throwable.getClass().getSimpleName());
            }
        }
        try {
            // Compares the player's base max EP with the final required EP. The line takes the met
            // color only when the current value is at least the required one, as with 1,200,000
            // against 1,000,000; below that it keeps the default color.
            double currentEp = EnergyHelper.getBaseMaxEP(player);
            double requiredEp = requirement.finalCeEp();
            MutableComponent line = Component.translatable("cross_evolution.map.reach_ep",
                    EpFormat.compact(currentEp), EpFormat.compact(requiredEp));
            if (currentEp >= requiredEp) {
                line = line.withColor(0x55FF55);
            }
            out.add(line);
        } catch (Throwable throwable) {
            dataError[0] = true;
            errors.add("ep-requirement:" + throwable.getClass().getSimpleName());
        }
        // The result can be empty when every block after the calculation throws and no native
        // route line applies.
        return List.copyOf(out);
    }

    /**
     * Builds a label from the path only, dropping the namespace. Underscores become spaces and
     * each word is capitalised, so 'high_elf' becomes 'High Elf'. A null id gives '?'.
     */
    private static String display(ResourceLocation id) {
        if (id == null) return "?";
        String path = id.getPath().replace('_', ' ');
        return TitleCase.title(path);
    }

    private static void addStat(List<Component> out, String key, Double value) {
        // NaN and infinite values are skipped as well as null, so an odd reflective result hides
        // its line instead of printing it.
        if (value == null || value.isNaN() || value.isInfinite()) return;
        out.add(Component.translatable(key, EpFormat.compact(value)));
    }

    private static String format(double value) {
        double absolute = Math.abs(value);
        if (absolute >= 1_000_000_000D) return compact(value, 1_000_000_000D, "B");
        if (absolute >= 1_000_000D) return compact(value, 1_000_000D, "M");
        if (absolute >= 1_000D) return compact(value, 1_000D, "K");
        return Math.abs(value - Math.rint(value)) < 0.01D
                ? Long.toString(Math.round(value))
                : String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    private static String compact(double value, double divisor, String suffix) {
        double scaled = value / divisor;
        return Math.abs(scaled - Math.rint(scaled)) < 0.05D
                ? Math.round(scaled) + suffix
                : String.format(java.util.Locale.ROOT, "%.1f%s", scaled, suffix);
    }

    private static Double add(double left, Double right) {
        // The sum keeps a null right operand as null, so a missing config value leaves the stat
        // absent instead of showing the base alone.
        return right == null ? null : left + right;
    }

    private static Double rangeMax(Object value) {
        // Only a Pair whose second element is a Number counts, and that second element is read as
        // the upper bound of the range.
        return value instanceof com.mojang.datafixers.util.Pair<?, ?> pair
                && pair.getSecond() instanceof Number number ? number.doubleValue() : null;
    }

    private static Double number(Object value) {
        // Any Number subtype is widened to double; anything else, null included, gives null.
        return value instanceof Number number ? number.doubleValue() : null;
    }

    /**
     * getMethod with no parameter types finds only public no-argument methods, inherited ones
     * included. A missing method is a normal absence and returns null without any record. Any
     * other failure sets dataError and, when errors is given, records the method name with the
     * caught throwable's simple class name. For an exception thrown inside the getter, that name
     * is the reflection wrapper's.
     */
    private static Object invoke(Object target, String method, boolean[] dataError, Set<String> errors) {
        if (target == null) return null;
        try {
            Method found = target.getClass().getMethod(method);
            return found.invoke(target);
        } catch (NoSuchMethodException missing) {
            return null;
        } catch (Throwable throwable) {
            dataError[0] = true;
            if (errors != null) {
                errors.add(method + ":" + throwable.getClass().getSimpleName());
            }
            return null;
        }
    }

    private static final class TitleCase {
        /**
         * Upper-cases the first character and each character that follows a space, leaving the
         * rest unchanged, so 'ice spirit' becomes 'Ice Spirit'. Repeated spaces are kept as they
         * are.
         */
        private static String title(String value) {
            StringBuilder out = new StringBuilder(value.length());
            boolean upper = true;
            for (char c : value.toCharArray()) {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = c == ' ';
            }
            return out.toString();
        }
    }
}
