package dev.jaldevik.crossevolution.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Lines;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Drawn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Job 16 (display): after a cross evolution the status screen draws the mutation name above the race line, the race line
 * and the entity analysis overlay carry the origin's prefix, and the race name elsewhere stays plain.
 */
class StatusMenuPrefixOverlayTest {
    @AfterEach
    void close() {
        Screens.close();
    }

    @Test
    void aCrossEvolutionShowsTheMutationOnTheStatusScreenAndTheOverlay() {
        Screens.freshHuman();
        Lines.run("screen status");
        // Before any cross evolution, nothing is drawn above the race line.
        assertNull(line(14));
        assertEquals("Human", line(26));
        // The status screen is opened again so it is built with the new race.
        Lines.run("screen none", "map evolve tensura:metal_slime", "screen status");
        assertEquals("Human", line(14));
        assertEquals("Human Metal Slime", line(26));
        // The analysis overlay carries the same prefixed race line.
        assertTrue(Lines.run("analyze").contains("overlay: Race: Human Metal Slime"));
        // Outside the status panel the race keeps its own name.
        Lines.run("analyze off", "screen evolution");
        assertTrue(Screens.texts(0, 1000).contains("Metal Slime"));
        // No line on the evolution screen may carry the Human prefix.
        assertTrue(Screens.texts(0, 1000).stream().noneMatch(text -> text.startsWith("Human")));
    }

    /** What the status screen draws in the name column, the given rows below the player's name. */
    private static String line(int below) {
        List<Drawn> drawn = Screens.drawn(0, 1000);
        // "Dev" is the player's name as drawn. Rows are measured from it and must share its x, so
        // the panel's absolute position does not matter.
        Drawn name = drawn.stream().filter(text -> text.text().equals("Dev")).findFirst().orElseThrow();
        return drawn.stream().filter(text -> text.x() == name.x() && text.y() == name.y() + below).map(Drawn::text)
                .findFirst().orElse(null);
    }
}
