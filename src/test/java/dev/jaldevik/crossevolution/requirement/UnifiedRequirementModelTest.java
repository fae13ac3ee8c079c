package dev.jaldevik.crossevolution.requirement;

import static host.Lines.has;

import dev.jaldevik.crossevolution.config.ConfigReloadTest;

import host.Lines;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The cost model behind /crossevo cost: the native floor and the escalation with the evolutions made. */
class UnifiedRequirementModelTest {
    @Test
    void nativeFloorRaisesACheaperTierCostOnlyWhenOn() {
        // metal_slime is tier 2 and asks 10K EP of its own; the tier cost is lowered to 5K under it.
        ConfigReloadTest.withConfig(Map.of("stage.2.ep", "5000"), () -> {
            // The 5K tier cost is below the native 10K, so the floor raises the base to 10K.
            String out = Lines.run("race tensura:human", "/crossevo reload", "/crossevo cost tensura:metal_slime");
            has(out, "Tier cost: 5K | native requirement: 10K", "Effective base: 10K", "Final requirement: 10K");
        });
        ConfigReloadTest.withConfig(Map.of("stage.2.ep", "5000", "cost.respect_native_ep", "false"), () -> {
            String out = Lines.run("race tensura:human", "/crossevo reload", "/crossevo cost tensura:metal_slime",
                    "/crossevo costs");
            // With the floor off, the 5K tier cost stands.
            has(out, "Tier cost: 5K | native requirement: 10K", "Effective base: 5K", "Final requirement: 5K", "Native EP floor: OFF");
        });
    }

    @Test
    void escalationGrowsWithEachEvolutionUpToTheCap() {
        // Each evolution made adds 30% to the cost, up to a cap of x1.5.
        ConfigReloadTest.withConfig(Map.of("cost.escalation.percent", "30", "cost.escalation.cap", "1.5"), () -> {
            // Test mode is off so the requirements apply, and 10M EP covers both evolutions.
            String out = Lines.run("respawn", "race tensura:human", "/crossevo test off", "/crossevo reload",
                    "/crossevo ep set 10000000", "/crossevo cost tensura:metal_slime");
            // With no evolutions made yet, the tier 2 cost of 25K is unchanged.
            has(out, "escalation: x1.00", "Final requirement: 25K");
            // One evolution made: 25K x 1.30.
            out = Lines.run("evolve tensura:enlightened_human", "/crossevo cost tensura:metal_slime");
            has(out, "You evolved into Enlightened Human", "Effective base: 25K | escalation: x1.30", "Final requirement: 32.5K");
            // Two: 1.60 is capped at 1.50.
            out = Lines.run("give tensura:magic_ore 4", "evolve tensura:sage", "/crossevo cost tensura:metal_slime", "/crossevo lineage");
            // 1 + 2 x 0.30 = 1.60 is above the cap, so 25K x 1.50 = 37.5K.
            has(out, "You evolved into Sage", "escalation: x1.50", "Final requirement: 37.5K", "Total evolutions performed: 2",
                    "Cost escalation tax: x1.50");
        });
    }
}
