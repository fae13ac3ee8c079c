/*
 * Gathers numeric and textual evidence of how powerful a race is and packs it into a
 * RacePowerEvidence. Base stats are pulled reflectively from the race, with fallbacks from its
 * default config. Skill names, evolution requirements and the race id and display name are
 * lowercased, stripped of diacritics and matched against keyword patterns to derive tiers and
 * flags. EP figures come from requirement objects directly or are parsed from requirement text by
 * largestNumber and normalizeNumber. The grant profile is built last by RaceGrantInspector with
 * the same error set, so failures from both classes end up in one caller-supplied set.
 */
package dev.jaldevik.crossevolution.scan;

import dev.jaldevik.crossevolution.stage.RaceGrantProfile;
import dev.jaldevik.crossevolution.stage.RacePowerEvidence;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds only static methods; all patterns are compiled once and shared across calls.
 */
final class RacePowerInspector {
    /**
     * The lookbehind skips digits glued to a preceding letter, so "t2" and "t22" yield nothing,
     * while "ep 5,000" yields "5,000".
     */
    private static final Pattern NUMBER =
            Pattern.compile("(?<![a-z0-9])([0-9][0-9.,]*)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches EP wording in several spellings; the last alternative catches "ep" and "e.p" as
     * whole words. It decides whether a requirement's text is searched for numbers.
     */
    private static final Pattern EP_TEXT =
            Pattern.compile("existence|point|ponto|pontos|\\be\\.?p\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Bounded by non-alphanumerics or the ends of the text, so "final" matches "final form" but
     * not "finale". There is no CASE_INSENSITIVE flag, so this relies on normalize having
     * lowercased its input.
     */
    private static final Pattern APEX_DIVINE =
            Pattern.compile("(^|[^a-z0-9])(apex|pinnacle|ultimate|final|absolute|progenitor|origin dragon|true dragon|true dragonoid|sun wukong|death sovereign|blood monarch|crimson progenitor|hollow king|lich king)([^a-z0-9]|$)");
    /**
     * The boundaries stop "god" from matching inside "goddess" or "godly", which is why each form
     * is listed separately.
     */
    private static final Pattern SACRED =
            Pattern.compile("(^|[^a-z0-9])(divine|divinity|deity|god|goddess|godly|godhood|sacred|holy|celestial)([^a-z0-9]|$)");
    /**
     * Checked first in the skill loop because it is the only skill match that also adds its own
     * evidence string.
     */
    private static final Pattern DIVINE_KI_RELEASE =
            Pattern.compile("(^|[^a-z0-9])divine ki release([^a-z0-9]|$)");
    private static final Pattern PEAK =
            Pattern.compile("(^|[^a-z0-9])(greatest|supreme|emperor|sovereign)([^a-z0-9]|$)");
    // Matched against normalized text, where diacritics are already stripped
    private static final Pattern FLUGEL =
            Pattern.compile("(^|[^a-z0-9])(flugel|reimu|miko|angel|philosophical bird|winged human)([^a-z0-9]|$)");
    private static final Pattern OTSUTSUKI =
            Pattern.compile("(^|[^a-z0-9])(kaguya|tsukiyo|clone|ihvihv|homo erectus|real ultimate divine arts)([^a-z0-9]|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Worth tier 3 in the identity chain and checked before KIJIN and PEAK.
     */
    private static final Pattern OGRE =
            Pattern.compile("(^|[^a-z0-9])(ogre|ogre prince|ogre king|heavy|muscular|massive)([^a-z0-9]|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern KIJIN =
            Pattern.compile("(^|[^a-z0-9])(kijin|oni|demon barbarian|demon tribe)([^a-z0-9]|$)");
    private static final Pattern TRANSCENDENT =
            Pattern.compile("(^|[^a-z0-9])(transcendent|monarch|overlord|demon lord|true hero)([^a-z0-9]|$)");
    /**
     * The lowest identity tier (2), tried last before falling back to the skill-derived tier.
     */
    private static final Pattern AWAKENED =
            Pattern.compile("(^|[^a-z0-9])(awaken|awakened|elder|saint|royal|arch daemon|arch demon|archangel|demon lord seed|hero egg|high elf|high dwarf)([^a-z0-9]|$)");
    /**
     * Has no word boundaries and runs on the requirement's class name plus its text, so a class
     * name containing "AwakenRequirement" matches on its own.
     */
    private static final Pattern AWAKENED_REQUIREMENT =
            Pattern.compile("true demon lord|true hero|awakening|awakenrequirement|harvest festival", Pattern.CASE_INSENSITIVE);

    private RacePowerInspector() {
    }

    /**
     * When predecessor is not null it replaces instance as the requirement context. id and
     * displayName feed only the identity patterns.
     */
    static RacePowerEvidence inspect(ManasRace race, ManasRaceInstance instance,
            ManasRaceInstance predecessor, LivingEntity context, String id, String displayName,
            Set<String> errors) {
        final List<String> evidence = new ArrayList<>();
        final List<String> apexEvidence = new ArrayList<>();
        // A missing method yields null silently; any other reflection failure adds
        // "power-<method>:<Exception>" to errors.
        Object config = invoke(race, "getDefaultConfig", errors);
        // rangeMax reads the getSecond value of each range object.
        Double aura = rangeMax(invoke(race, "getBaseAuraRange", errors));
        Double magicules = rangeMax(invoke(race, "getBaseMagiculeRange", errors));
        Double health = number(invoke(race, "getBaseHealth", errors));
        Double spiritual = number(invoke(race, "getBaseSpiritualHealth", errors));
        Double attack = number(invoke(race, "getBaseAttackDamage", errors));
        if (config != null) {
            // Config values are added to fixed bases: a config max health of 10 gives 30.0, and a
            // max spiritual health of 40 gives 100.0. Attack is taken as is.
            if (health == null) health = add(20.0, number(invoke(config, "getMaxHealth", errors)));
            if (spiritual == null) spiritual = add(60.0, number(invoke(config, "getMaxSpiritualHealth", errors)));
            if (attack == null) attack = number(invoke(config, "getAttack", errors));
        }
        // Needs both ranges, with -1.0 marking base EP as unknown. For example, aura 1,000 and
        // magicules 4,000 give 5,000.
        double baseEp = aura != null && magicules != null
                ? aura + magicules : -1.0;
        if (baseEp >= 0.0) evidence.add("base-ep=" + Math.round(baseEp));

        // Counts every non-null skill, including those whose name lookup fails below.
        int skillCount = 0;
        int skillBonusTier = 0;
        try {
            List<ManasSkill> skills = race.getIntrinsicSkills(instance, context);
            if (skills != null) {
                for (ManasSkill skill : skills) {
                    if (skill == null) continue;
                    skillCount++;
                    try {
                        String skillName = normalize(skill.getName().getString());
                        // The else-if chain stops at the first pattern that matches each skill,
                        // while Math.max keeps the highest tier across skills. For example, a
                        // "holy aura" skill (5) and a "demon lord" skill (4) leave 5.
                        if (DIVINE_KI_RELEASE.matcher(skillName).find()) {
                            skillBonusTier = Math.max(skillBonusTier, 6);
                            evidence.add("divine-ki-release");
                        } else if (APEX_DIVINE.matcher(skillName).find()) {
                            skillBonusTier = Math.max(skillBonusTier, 6);
                        } else if (SACRED.matcher(skillName).find()) {
                            skillBonusTier = Math.max(skillBonusTier, 5);
                        } else if (TRANSCENDENT.matcher(skillName).find()) {
                            skillBonusTier = Math.max(skillBonusTier, 4);
                        }
                    } catch (Throwable t) {
                        // The failing skill stays counted and the loop continues.
                        errors.add("power-skill:" + t.getClass().getSimpleName());
                    }
                }
            }
        } catch (Throwable t) {
            errors.add("power-skills:" + t.getClass().getSimpleName());
        }

        double requirementEp = -1.0;
        boolean hasAwakenedRequirement = false;
        if (race instanceof TensuraRace tensura) {
            try {
                ManasRaceInstance requirementContext = predecessor == null ? instance : predecessor;
                Map<EvolutionRequirement, Float> requirements =
                        tensura.getEvolutionRequirements(requirementContext, context);
                if (requirements != null) {
                    // Only the keys are used; the Float values are not read.
                    for (EvolutionRequirement requirement : requirements.keySet()) {
                        if (requirement == null) continue;
                        try {
                            if (requirement instanceof EvolutionRequirement.EPRequirement ep) {
                                // An EPRequirement contributes its value directly and may
                                // contribute again through the text check below; Math.max keeps
                                // the larger.
                                requirementEp = Math.max(requirementEp, ep.getRequirement());
                            }
                            Component component =
                                    requirement.getRequirementComponent(requirementContext, context);
                            String text = component == null ? "" : component.getString();
                            // The class name is joined to the rendered text so keyword patterns
                            // can match either one.
                            String classifier = requirement.getClass().getName() + " " + text;
                            if (AWAKENED_REQUIREMENT.matcher(classifier).find()) {
                                hasAwakenedRequirement = true;
                                apexEvidence.add("awakened-requirement=" + text);
                            }
                            // Numbers are parsed only from the text, and only when EP wording
                            // appears in the class name or the text. For example, "Existence
                            // Points: 5,000,000" gives 5000000.0.
                            if (EP_TEXT.matcher(normalize(classifier)).find()) {
                                requirementEp = Math.max(requirementEp, largestNumber(text));
                            }
                        } catch (Throwable t) {
                            errors.add("power-requirement:" + t.getClass().getSimpleName());
                        }
                    }
                }
            } catch (Throwable t) {
                errors.add("power-requirements:" + t.getClass().getSimpleName());
            }
        }
        if (requirementEp >= 0.0) {
            evidence.add("original-requirement-ep=" + Math.round(requirementEp));
        }
        // For example, id "x:holy_knight" normalizes to "x:holy knight ...", where SACRED matches
        // "holy".
        String raceIdentity = normalize(id + " " + displayName);
        boolean hasApexToken = APEX_DIVINE.matcher(raceIdentity).find();
        // A sacred token only counts as divine identity together with an awakening
        // requirement or a requirement of at least 5,000,000 EP.
        boolean hasSacredToken = SACRED.matcher(raceIdentity).find();
        // For example, a "holy" race whose requirement is 2,000,000 EP and has no awakening
        // wording gets hasSacredToken but not hasDivineToken.
        boolean hasDivineToken = hasApexToken
                || (hasSacredToken && (hasAwakenedRequirement || requirementEp >= 5_000_000.0));
        if (hasApexToken) apexEvidence.add("apex-token-matched");
        if (hasSacredToken) evidence.add("sacred-token-matched");
        if (hasDivineToken) apexEvidence.add("divine-identity-matched");
        // The first pattern that matches decides the tier, so any identity match overrides the
        // skill tier even when it is lower. For example, "sovereign ogre" gets 3 because OGRE
        // comes before PEAK, and an "elder" race with a divine-ki-release skill gets 2, not 6.
        int semanticTier = hasApexToken ? 7
                : hasSacredToken ? 6
                : FLUGEL.matcher(raceIdentity).find() ? 5
                : OTSUTSUKI.matcher(raceIdentity).find() ? 5
                : OGRE.matcher(raceIdentity).find() ? 3
                : KIJIN.matcher(raceIdentity).find() ? 3
                : PEAK.matcher(raceIdentity).find() ? 4
                : TRANSCENDENT.matcher(raceIdentity).find() ? 3
                : AWAKENED.matcher(raceIdentity).find() ? 2
                : skillBonusTier;
        if (semanticTier > 0) evidence.add("semantic-power-tier=" + semanticTier);

        double statReliability = 1.0;
        // Puts base EP and requirement EP into tiers on separate scales. A gap of more than one
        // tier cuts reliability by 0.30 per extra tier, with a floor of 0.25. For example, base
        // 20,000 is tier 2 and requirement 3,000,000 is tier 5, a spread of 3, giving 0.40.
        if (baseEp >= 0.0 && requirementEp > 0.0) {
            int baseTier = tierOf(baseEp, 5_000, 30_000, 150_000, 750_000, 2_500_000, 10_000_000);
            int reqTier = tierOf(requirementEp, 20_000, 100_000, 500_000, 2_000_000, 5_000_000, 15_000_000);
            int spread = reqTier - baseTier;
            if (spread > 1) {
                statReliability = Math.max(0.25, 1.0 - ((spread - 1) * 0.30));
                evidence.add("stat-template-indicators=req-over-base-" + spread);
            }
        }
        // Uses the same errors set, so grant failures sit next to the power failures.
        RaceGrantProfile grants =
                RaceGrantInspector.inspect(race, instance, context, errors);
        // value turns each missing stat into -1.0, the same marker baseEp and requirementEp
        // already use.
        return new RacePowerEvidence(baseEp, value(magicules), value(health), value(spiritual), value(attack),
                requirementEp, skillCount, semanticTier, -1.0, -1.0, statReliability,
                hasApexToken, hasSacredToken, hasDivineToken, hasAwakenedRequirement,
                List.copyOf(apexEvidence), List.copyOf(evidence), 0.0,
                grants, 1.0);
    }

    /**
     * Returns -1.0 when the text is null, has no standalone number, or nothing parses. Under
     * Math.max that leaves requirementEp unchanged.
     */
    private static double largestNumber(String text) {
        double largest = -1.0;
        Matcher matcher = NUMBER.matcher(text == null ? "" : text);
        while (matcher.find()) {
            String raw = matcher.group(1);
            try {
                largest = Math.max(largest, Double.parseDouble(normalizeNumber(raw)));
            } catch (NumberFormatException ignored) {
                // Skip tokens that do not parse as numbers.
            }
        }
        return largest;
    }

    /**
     * Infers the decimal mark. With both marks the last one is decimal ("1.234,5" gives "1234.5"),
     * and several of one mark are grouping ("5,000,000" gives "5000000"). A single mark followed
     * by at most two digits is decimal ("2,5" gives "2.5"), otherwise grouping ("5.000" gives
     * "5000"). A trailing period, as in "5,000." at a sentence end, gives "5000.", which still
     * parses.
     */
    private static String normalizeNumber(String raw) {
        int dots = raw.length() - raw.replace(".", "").length();
        int commas = raw.length() - raw.replace(",", "").length();
        if (dots > 0 && commas > 0) {
            int decimal = Math.max(raw.lastIndexOf('.'), raw.lastIndexOf(','));
            String whole = raw.substring(0, decimal)
                    .replace(".", "").replace(",", "");
            return whole + "." + raw.substring(decimal + 1);
        }
        if (commas > 1 || dots > 1) return raw.replace(".", "").replace(",", "");
        if (commas == 1) {
            int after = raw.length() - raw.indexOf(',') - 1;
            return after <= 2 ? raw.replace(',', '.') : raw.replace(",", "");
        }
        if (dots == 1) {
            int after = raw.length() - raw.indexOf('.') - 1;
            return after <= 2 ? raw : raw.replace(".", "");
        }
        return raw;
    }

    /**
     * NFD splits accented letters into base letters plus combining marks, which \p{M} removes, so
     * "Flügel" becomes "flugel". Underscores and hyphens become spaces so ids read as separate
     * words.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ');
    }

    /**
     * Failures while reading getSecond go into a throwaway set and never reach the caller's
     * errors.
     */
    private static Double rangeMax(Object pair) {
        return pair == null ? null : number(invoke(pair, "getSecond", new LinkedHashSet<>()));
    }

    /**
     * Calls a public no-argument method by name. A missing method counts as an absent value, not
     * an error.
     */
    private static Object invoke(Object target, String method, Set<String> errors) {
        if (target == null) return null;
        try {
            var found = target.getClass().getMethod(method);
            found.trySetAccessible();
            return found.invoke(target);
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (Throwable t) {
            errors.add("power-" + method + ":" + t.getClass().getSimpleName());
            return null;
        }
    }

    private static Double number(Object value) {
        return value instanceof Number number ? number.doubleValue() : null;
    }
    private static double value(Double value) { return value == null ? -1.0 : value; }
    private static Double add(double base, Double value) { return value == null ? null : base + value; }

    /**
     * Returns 0 for a negative value. Otherwise it returns one more than the index of the first
     * limit the value is below, or limits.length + 1 past the last, so six limits give 1 to 7.
     */
    private static int tierOf(double value, double... limits) {
        if (value < 0.0) return 0;
        for (int index = 0; index < limits.length; index++) {
            if (value < limits[index]) return index + 1;
        }
        return limits.length + 1;
    }
}
