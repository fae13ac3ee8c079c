package dev.jaldevik.crossevolution.engine.perks;

import static host.Lines.has;
import static host.Lines.race;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.jaldevik.crossevolution.data.CrossEvolutionData;

import host.Lines;

import java.util.Locale;

import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 14: the mutation perk, chosen by the donor race's family, acts on damage, healing, effects and ticks, and is backfilled on load. */
class PerkEngineTest {
    @BeforeEach
    void player() {
        // Each test starts from a fresh, opped and respawned player.
        Lines.run("login", "op on", "respawn");
    }

    /** The donor race crosses into Lesser Demon on the map; the perk comes from the donor's family. */
    private static void crossFrom(String donor) {
        // The respawn clears health and effects left over from the previous cross.
        has(Lines.run("respawn", "race tensura:" + donor, "/crossevo ep set 5000000", "map evolve tensura:lesser_demon", "show"), "race: tensura:lesser_demon");
    }

    @Test
    void perksActOnIncomingDamageHealingAndEffects() {
        crossFrom("slime"); // elastic_body: 8% less from hits that do not bypass invulnerability
        // 10 x 0.92 = 9.2; out_of_world bypasses invulnerability, so the full 5.0 lands.
        has(Lines.run("damage generic 10", "damage out_of_world 5"), "Dev took 9.2 damage", "Dev took 5.0 damage");
        crossFrom("ghoul"); // grave_hunger: 15% more healing
        // The damage comes first so the heal is not cut short by full health: 4 x 1.15 = 4.6.
        has(Lines.run("damage generic 10", "heal 4"), "Dev healed 4.6");
        // No insect race among the stand-in's races: the stored perk is set as an insect donor would give it.
        CrossEvolutionData.setMutationPerk(race(), "chitin_shell");
        // chitin_shell blocks poison but lets darkness through.
        has(Lines.run("effect minecraft:poison 1", "effect minecraft:darkness 1"), "minecraft:poison not applied", "minecraft:darkness applied");
    }

    @Test
    void colossalFrameGivesKnockbackResistanceFromAZeroBase() {
        crossFrom("ghoul");
        // No giant race among the stand-in's races: the stored perk is set as a giant donor would give it.
        CrossEvolutionData.setMutationPerk(race(), "colossal_frame");
        // The attribute is set on the player tick, so ticks must pass first.
        Lines.run("tick 20");
        // Knockback resistance has a base of 0, so the perk adds exactly 0.1.
        assertEquals(0.1, Lines.game().player.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getValue(), 1e-9);
    }

    @Test
    void aFamilyNameFindsItsPerkWhateverTheDefaultLocale() {
        Locale before = Locale.getDefault();
        // Under Turkish rules the case of an i maps to a different letter, so the lookup must not
        // depend on the default locale.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            // Surrounding spaces are ignored as well.
            assertEquals("chitin_shell", PerkRegistry.forFamily(" insect ").id());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void hollowBonesSlowsAFallOnThePlayerTick() {
        crossFrom("harpy");
        // The player is stood up again afterwards, so the fall pose does not carry into other
        // tests.
        has(Lines.run("pose fall", "tick 20", "show", "pose stand"), "minecraft:slow_falling");
    }

    @Test
    void aMutationWithoutAPerkGetsOneWhenThePlayerLoads() {
        crossFrom("ghoul");
        CrossEvolutionData.setMutationPerk(race(), "");
        // On loading, the perk is filled in again from the ghoul donor's family.
        Lines.run("logout", "login");
        assertEquals("grave_hunger", CrossEvolutionData.mutationPerk(race()));
    }
}
