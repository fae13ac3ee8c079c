package dev.jaldevik.crossevolution.client;

import static dev.jaldevik.crossevolution.client.Screens.texts;
import static dev.jaldevik.crossevolution.client.Screens.widget;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Lines;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 21: Tensura's evolution screen shows the mod's requirement box and EP line for a cross target. */
class EvolutionScreenMixinTest {
    @AfterEach
    void close() {
        Screens.close();
    }

    @Test
    void aCrossTargetShowsTheModsEpLine() {
        Screens.freshHuman();
        Lines.run("screen evolution", "select tensura:ghoul");
        List<String> box = texts(0, 1000);
        // freshHuman's 30K against the 25K cost gives the "[100%]" mark and a full bar.
        assertTrue(box.containsAll(List.of("→ EP: 30K / 25K", "[100%]", "100%")), box.toString());
        // For a cross target, Tensura's own EP line gives way to the mod's line.
        assertFalse(box.contains("- Existence Points:"), box.toString());
        assertTrue(widget("Evolve").active);
        // Short of the cost: no mark, and Tensura's bar and Evolve button follow the mod's figure.
        Lines.run("/crossevo ep set 5000");
        box = texts(0, 1000);
        assertTrue(box.contains("→ EP: 5K / 25K") && !box.contains("[100%]"), box.toString());
        assertFalse(widget("Evolve").active);
    }

    @Test
    void aNativeTargetKeepsTensurasBoxWithTheModsEpFigure() {
        Screens.freshHuman();
        Lines.run("screen evolution", "select tensura:enlightened_human");
        List<String> box = texts(0, 1000);
        // Tensura asks 20,000 EP of an Enlightened Human; the mod's tier cost (25K) raises it.
        assertTrue(box.containsAll(List.of("- Existence Points:", "25,000 EP [100%]")), box.toString());
        // Lines starting with "→" belong to cross targets only.
        assertFalse(box.stream().anyMatch(line -> line.startsWith("→")), box.toString());
    }
}
