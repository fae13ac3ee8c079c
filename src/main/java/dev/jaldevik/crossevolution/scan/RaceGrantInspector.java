/*
 * Builds a RaceGrantProfile for one race from three kinds of data read through the race API:
 * intrinsic skills, learnable skills (for TensuraRace only) and attribute modifiers. Each category
 * is read inside its own try block. A failure is recorded in a per-category error map and, when an
 * error set is given, in that shared set, while the other categories still contribute. Skills go
 * through describeSkill, which resolves an id and name and classifies the skill by keywords in its
 * registry path. Modifier entries go through describeAttributeModifier, which reads amount and
 * operation reflectively. The results are copied into immutable collections and tagged with a
 * completeness state derived from which categories failed and whether anything was found.
 */
package dev.jaldevik.crossevolution.scan;

import dev.jaldevik.crossevolution.stage.AttributeModifierDescriptor;
import dev.jaldevik.crossevolution.stage.GrantDescriptor;
import dev.jaldevik.crossevolution.stage.RaceGrantProfile;
import dev.jaldevik.crossevolution.stage.RaceGrantProfile.CompletenessState;
import dev.jaldevik.crossevolution.stage.RaceGrantProfile.GrantCategory;
import dev.jaldevik.crossevolution.stage.RaceGrantProfile.SourceMechanism;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds only static methods; the private constructor blocks instantiation.
 */
public final class RaceGrantInspector {

    private RaceGrantInspector() {
    }

    /**
     * errors may be null, in which case failures are kept only in categoryErrors. The returned
     * profile gets copies, so later changes to these local collections cannot reach it.
     */
    public static RaceGrantProfile inspect(
            ManasRace race,
            ManasRaceInstance instance,
            LivingEntity context,
            Set<String> errors) {

        final List<GrantDescriptor> automaticGrants = new ArrayList<>();
        final List<GrantDescriptor> learnableAbilities = new ArrayList<>();
        final List<AttributeModifierDescriptor> bodyModifiers = new ArrayList<>();
        final Map<String, Double> elementalSpiritAffinity = new LinkedHashMap<>();
        // Holds one message per failing category, e.g. "intrinsic-skills:NullPointerException".
        // Whether it is empty decides the completeness state below.
        final Map<GrantCategory, String> categoryErrors = new HashMap<>();
        // A category appears here only if its read finished without throwing.
        final Map<GrantCategory, SourceMechanism> sources = new HashMap<>();

        // --- Intrinsic skills (automatic grants) ---
        try {
            List<ManasSkill> skills = race.getIntrinsicSkills(instance, context);
            if (skills != null) {
                for (ManasSkill skill : skills) {
                    // Null entries are skipped and add no descriptor.
                    if (skill == null) continue;
                    // Intrinsic skills are flagged automatic and not learnable.
                    automaticGrants.add(describeSkill(skill, true, false));
                }
            }
            // Reached only when the whole list was read. Descriptors added before a mid-list
            // failure stay in automaticGrants, but the category then gets no source.
            sources.put(GrantCategory.INTRINSIC_SKILL, SourceMechanism.VERIFIED_API);
        } catch (Throwable t) {
            // Catching Throwable rather than Exception means linkage errors from the race API also
            // land here instead of aborting the scan.
            categoryErrors.put(GrantCategory.INTRINSIC_SKILL,
                    "intrinsic-skills:" + t.getClass().getSimpleName());
            // The shared set gets a different prefix, "grants-intrinsic:", from the one stored in
            // categoryErrors.
            if (errors != null) errors.add("grants-intrinsic:" + t.getClass().getSimpleName());
        }

        // --- Learnable abilities (TensuraRace only) ---
        if (race instanceof TensuraRace tensuraRace) {
            try {
                // The list is typed with a wildcard, so each element is type-checked before use.
                List<?> learnable = tensuraRace.getIntrinsicLearnable(instance, context);
                if (learnable != null) {
                    for (Object obj : learnable) {
                        if (obj == null) continue;
                        // Elements that are not skills are dropped without any error entry.
                        if (!(obj instanceof ManasSkill skill)) continue;
                        // Learnable skills are flagged learnable and not automatic.
                        learnableAbilities.add(describeSkill(skill, false, true));
                    }
                }
                // Learnable results are keyed under UNKNOWN_SKILL, both here and in
                // categoryErrors.
                sources.put(GrantCategory.UNKNOWN_SKILL, SourceMechanism.VERIFIED_API);
            } catch (Throwable t) {
                categoryErrors.put(GrantCategory.UNKNOWN_SKILL,
                        "learnable:" + t.getClass().getSimpleName());
                if (errors != null) errors.add("grants-learnable:" + t.getClass().getSimpleName());
            }
        }

        // --- Attribute modifiers ---
        try {
            // Read as a wildcard map because a key may be a Holder or a ResourceLocation;
            // describeAttributeModifier sorts that out.
            Map<?, ?> modifiers = race.getAttributeModifiers();
            if (modifiers != null) {
                for (Map.Entry<?, ?> entry : modifiers.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) continue;
                    AttributeModifierDescriptor desc =
                            describeAttributeModifier(entry.getKey(), entry.getValue());
                    // A null descriptor means the key gave no attribute id. Such entries are
                    // dropped and not reported.
                    if (desc != null) bodyModifiers.add(desc);
                }
            }
            sources.put(GrantCategory.BODY_MODIFIER, SourceMechanism.VERIFIED_API);
        } catch (Throwable t) {
            categoryErrors.put(GrantCategory.BODY_MODIFIER,
                    "attribute-modifiers:" + t.getClass().getSimpleName());
            if (errors != null) errors.add("grants-attributes:" + t.getClass().getSimpleName());
        }

        // --- Elemental spirit affinity (TensuraRace, source only) ---
        if (race instanceof TensuraRace tensuraRace) {
            // Runs only for TensuraRace, so for other races this category is absent from sources.
            try {
                // Only the source is recorded; no affinities are extracted.
                sources.put(GrantCategory.ELEMENTAL_SPIRIT_AFFINITY, SourceMechanism.VERIFIED_API);
            } catch (Throwable t) {
                // Unlike the other categories, this path writes nothing to the shared errors set.
                categoryErrors.put(GrantCategory.ELEMENTAL_SPIRIT_AFFINITY,
                        "spirit-affinity:" + t.getClass().getSimpleName());
            }
        }

        // Determine overall completeness
        CompletenessState completeness;
        // No category failed: the result is UNKNOWN if nothing at all was found, otherwise
        // VERIFIED_STATIC. For example, a race with no intrinsic skills, no learnables and an
        // empty modifier map is UNKNOWN.
        if (categoryErrors.isEmpty()) {
            completeness = (automaticGrants.isEmpty() && learnableAbilities.isEmpty()
                    && bodyModifiers.isEmpty() && elementalSpiritAffinity.isEmpty())
                    ? CompletenessState.UNKNOWN
                    : CompletenessState.VERIFIED_STATIC;
        } else if (automaticGrants.isEmpty() && learnableAbilities.isEmpty()
                && bodyModifiers.isEmpty() && elementalSpiritAffinity.isEmpty()) {
            // At least one category failed and no category produced any data.
            completeness = CompletenessState.UNAVAILABLE;
        } else {
            // At least one category failed, but data was still collected, e.g. modifiers were read
            // while intrinsic skills threw.
            completeness = CompletenessState.PARTIAL;
        }

        return new RaceGrantProfile(
                List.copyOf(automaticGrants),
                List.copyOf(learnableAbilities),
                List.copyOf(bodyModifiers),
                Map.copyOf(elementalSpiritAffinity),
                Map.copyOf(categoryErrors),
                completeness,
                Map.copyOf(sources));
    }

    /**
     * Builds a descriptor for one skill without letting lookup failures escape; a missing id or
     * name degrades the descriptor instead of throwing. The source is always REGISTRY_LOOKUP and
     * the state is always VERIFIED_STATIC, whatever the lookups returned.
     */
    private static GrantDescriptor describeSkill(
            ManasSkill skill, boolean isAutomatic, boolean isLearnable) {

        ResourceLocation registryId = null;
        try {
            // Stays null on failure; detectSkillCategory then returns UNKNOWN_SKILL.
            registryId = skill.getRegistryName();
        } catch (Throwable ignored) {
            // no registry name available
        }

        String displayName = "";
        try {
            displayName = skill.getName().getString();
        } catch (Throwable ignored) {
            // Falls back to the id text only when getName or getString threw. With a null
            // registryId the name stays empty.
            if (registryId != null) displayName = registryId.toString();
        }

        GrantCategory category = detectSkillCategory(skill, registryId);

        return new GrantDescriptor(
                registryId,
                displayName,
                category,
                isAutomatic,
                isLearnable,
                SourceMechanism.REGISTRY_LOOKUP,
                CompletenessState.VERIFIED_STATIC);
    }

    /**
     * Classifies by substring checks on the lowercased path in a fixed order, so the first match
     * wins. For example, "unique_resist" gives UNIQUE_SKILL, "extra_common" gives COMMON_SKILL and
     * "uncommon_x" gives COMMON_SKILL. A null id, or a path with no keyword in any namespace,
     * gives UNKNOWN_SKILL.
     */
    private static GrantCategory detectSkillCategory(ManasSkill skill, ResourceLocation registryId) {
        if (registryId == null) return GrantCategory.UNKNOWN_SKILL;
        String namespace = registryId.getNamespace();
        String path = registryId.getPath().toLowerCase();

        // Category keywords in the registry path
        if (path.contains("intrinsic") || path.contains("racial")) {
            return GrantCategory.INTRINSIC_SKILL;
        }
        if (path.contains("common")) {
            return GrantCategory.COMMON_SKILL;
        }
        if (path.contains("extra")) {
            return GrantCategory.EXTRA_SKILL;
        }
        if (path.contains("unique")) {
            return GrantCategory.UNIQUE_SKILL;
        }
        if (path.contains("resist")) {
            return GrantCategory.RESISTANCE_SKILL;
        }

        // Tensura skills without a category keyword stay unknown
        if ("tensura".equals(namespace)) {
            return GrantCategory.UNKNOWN_SKILL;
        }

        return GrantCategory.UNKNOWN_SKILL;
    }

    /**
     * Returns null when the key is neither a Holder nor a ResourceLocation, or when resolving it
     * throws. Otherwise it always returns a descriptor, defaulting to 0.0 and "UNKNOWN" for
     * whatever reflection cannot read.
     */
    private static AttributeModifierDescriptor describeAttributeModifier(
            Object key, Object value) {

        // Key is either a Holder or a ResourceLocation
        ResourceLocation attributeId = null;
        try {
            if (key instanceof net.minecraft.core.Holder<?> holder) {
                // A Holder key is turned into its registry key's location text and then parsed
                // back through tryParse.
                attributeId = ResourceLocation.tryParse(
                        holder.unwrapKey().map(k -> k.location().toString()).orElse(""));
            } else if (key instanceof ResourceLocation rl) {
                attributeId = rl;
            }
        } catch (Throwable ignored) {
            // cannot resolve attribute id
        }

        if (attributeId == null) return null;

        // Amount and operation are read reflectively; scaling is not detected
        double amount = 0.0;
        String operation = "UNKNOWN";
        boolean hasScaling = false;

        try {
            // getMethod finds only public methods, inherited ones included. A missing method or a
            // non-numeric result leaves amount at 0.0.
            java.lang.reflect.Method getAmount = value.getClass().getMethod("getAmount");
            Object amountObj = getAmount.invoke(value);
            if (amountObj instanceof Number num) amount = num.doubleValue();
        } catch (Throwable ignored) {
        }

        try {
            java.lang.reflect.Method getOperation = value.getClass().getMethod("getOperation");
            Object opObj = getOperation.invoke(value);
            // Kept as toString text, so this code needs no knowledge of the operation's type.
            if (opObj != null) operation = opObj.toString();
        } catch (Throwable ignored) {
        }

        return new AttributeModifierDescriptor(
                attributeId,
                amount,
                operation,
                hasScaling,
                SourceMechanism.VERIFIED_API);
    }
}
