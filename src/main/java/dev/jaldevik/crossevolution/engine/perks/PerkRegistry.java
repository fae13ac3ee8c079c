package dev.jaldevik.crossevolution.engine.perks;

import dev.jaldevik.crossevolution.family.RaceFamily;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The static catalogue of every mutation perk, one per {@link RaceFamily}, plus
 * the universal fallback. Picked at evolution from the destination mutation's
 * donor family ({@link #forFamily}).
 *
 * <p>Identified by a stable string id (carried in mutation data); the
 * {@link PerkEngine} switches on that id. Pure Java — no Minecraft classes.
 */
public final class PerkRegistry {

    // ---- The perks ---------------------------------------------------------
    private static final List<PerkDefinition> PERKS = List.of(
            new PerkDefinition("elastic_body",       RaceFamily.SLIME,        "cross_evolution.perk.elastic_body.desc"),
            new PerkDefinition("draconic_vitality",  RaceFamily.DRAGON,       "cross_evolution.perk.draconic_vitality.desc"),
            new PerkDefinition("dark_affinity",      RaceFamily.DEMON,        "cross_evolution.perk.dark_affinity.desc"),
            new PerkDefinition("grave_hunger",       RaceFamily.UNDEAD,       "cross_evolution.perk.grave_hunger.desc"),
            new PerkDefinition("spirit_flesh",       RaceFamily.SPIRIT,       "cross_evolution.perk.spirit_flesh.desc"),
            new PerkDefinition("sky_blessing",       RaceFamily.CELESTIAL,    "cross_evolution.perk.sky_blessing.desc"),
            new PerkDefinition("fae_luck",           RaceFamily.FEY,          "cross_evolution.perk.fae_luck.desc"),
            new PerkDefinition("feral_surge",        RaceFamily.BEAST,        "cross_evolution.perk.feral_surge.desc"),
            new PerkDefinition("chitin_shell",       RaceFamily.INSECT,       "cross_evolution.perk.chitin_shell.desc"),
            new PerkDefinition("eldritch_mind",      RaceFamily.ABERRATION,   "cross_evolution.perk.eldritch_mind.desc"),
            new PerkDefinition("artificial_body",    RaceFamily.CONSTRUCT,    "cross_evolution.perk.artificial_body.desc"),
            new PerkDefinition("weapon_bond",        RaceFamily.LIVING_WEAPON,"cross_evolution.perk.weapon_bond.desc"),
            new PerkDefinition("photosynthesis",     RaceFamily.PLANT,        "cross_evolution.perk.photosynthesis.desc"),
            new PerkDefinition("water_adaptation",   RaceFamily.AQUATIC,      "cross_evolution.perk.water_adaptation.desc"),
            new PerkDefinition("hollow_bones",       RaceFamily.AVIAN,        "cross_evolution.perk.hollow_bones.desc"),
            new PerkDefinition("colossal_frame",     RaceFamily.GIANT,        "cross_evolution.perk.colossal_frame.desc"),
            new PerkDefinition("leech",              RaceFamily.PARASITIC,    "cross_evolution.perk.leech.desc"),
            new PerkDefinition("arcane_blood",       RaceFamily.ARCANE,       "cross_evolution.perk.arcane_blood.desc"),
            new PerkDefinition("starlight",          RaceFamily.COSMIC,       "cross_evolution.perk.starlight.desc"),
            new PerkDefinition("adaptability",       RaceFamily.HUMANOID,     "cross_evolution.perk.adaptability.desc"),
            new PerkDefinition("hybrid_flesh",       RaceFamily.CHIMERA,      "cross_evolution.perk.hybrid_flesh.desc"),
            new PerkDefinition("overclock",          RaceFamily.MACHINE,      "cross_evolution.perk.overclock.desc"),
            new PerkDefinition("alien_physiology",   RaceFamily.ALIEN,        "cross_evolution.perk.alien_physiology.desc"),
            new PerkDefinition("shadow_skin",        RaceFamily.SHADOW,       "cross_evolution.perk.shadow_skin.desc"),
            new PerkDefinition("void_touched",       RaceFamily.OTHERWORLDLY, "cross_evolution.perk.void_touched.desc"),
            // Universal fallback (the only perk with a null family).
            new PerkDefinition("adaptive_core",      null,                    "cross_evolution.perk.adaptive_core.desc")
    );

    /**
     * If two perks named one family, the later one would silently win.
     */
    private static final Map<RaceFamily, PerkDefinition> BY_FAMILY = new EnumMap<>(RaceFamily.class);
    /**
     * A duplicate id would replace the earlier entry, leaving the first unreachable by id.
     */
    private static final Map<String, PerkDefinition> BY_ID = new HashMap<>();

    static {
        for (PerkDefinition p : PERKS) {
            // Null-family perks are kept out of the family map; EnumMap rejects null keys.
            if (p.family() != null) BY_FAMILY.put(p.family(), p);
            BY_ID.put(p.id(), p);
        }
    }

    private PerkRegistry() {}

    // ---- Lookups -----------------------------------------------------------

    /** The universal fallback perk (the only null-family perk). */
    public static PerkDefinition adaptive() {
        // This depends on "adaptive_core" being in PERKS; without it, this returns null and every
        // fallback breaks.
        return BY_ID.get("adaptive_core");
    }

    /**
     * The perk for a destination's donor family name.
     * A null/blank or unknown name maps to the universal fallback, so the caller
     * never needs its own null branch.
     */
    public static PerkDefinition forFamily(@Nullable String familyName) {
        // Blank names are rejected before valueOf, which would throw for them anyway.
        if (familyName == null || familyName.isBlank()) return adaptive();
        try {
            // Matching ignores case and surrounding spaces: " dragon " resolves to DRAGON.
            RaceFamily fam = RaceFamily.valueOf(familyName.trim().toUpperCase(Locale.ROOT));
            // A valid family with no listed perk also gets the universal perk.
            return BY_FAMILY.getOrDefault(fam, adaptive());
        } catch (IllegalArgumentException notAFamily) {
            return adaptive();
        }
    }

    /**
     * A null id returns null instead of passing through to the map lookup.
     */
    @Nullable
    public static PerkDefinition byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** All perks, in declaration order (for UI lists / completeness checks). */
    public static List<PerkDefinition> all() {
        // Returns a fresh mutable copy, so callers can sort or edit it without affecting the
        // registry.
        return new ArrayList<>(PERKS);
    }

    /** How many perks exist. */
    public static int size() {
        return PERKS.size();
    }
}
