/*
 * Drives the Evolution Map through the scripted host's Lines.run commands, starting each test from
 * a fresh human player with the map opened as a tab of the status screen. The map's preference
 * file is deleted before and after each test, so view and collapse state can't leak between them.
 * The assertions read drawn text by column (search 0–207, map 207–742, details 742–1000), widget
 * labels and active flags, packet lines echoed in command output, player storage, and in one test
 * the rendered pixels.
 */
package dev.jaldevik.crossevolution.client;

import static dev.jaldevik.crossevolution.client.Screens.drawn;
import static dev.jaldevik.crossevolution.client.Screens.texts;
import static dev.jaldevik.crossevolution.client.Screens.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jaldevik.crossevolution.CrossEvolutionServices;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.storage.TensuraStorages;

import host.Lines;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 20 (and 22): the Evolution Map as the launcher drives it, in the wide layout of a 1000x560 window: the search
 * panel left of x 207, the map from 207 to 742, the details right of it.
 */
class EvolutionMapScreenTest {
    /**
     * Every test reads the current screen and player through this client after running host
     * commands.
     */
    private static final Minecraft CLIENT = Lines.game().client;
    /**
     * The map's saved view and collapsed bands; while it is absent the map opens with its
     * defaults.
     */
    private static final Path PREFS = FMLPaths.CONFIGDIR.get().resolve("cross-evolution-map.properties");

    /**
     * Captured before switching to the map tab, so a test can check that escape returns to this
     * same instance.
     */
    private Screen menu;

    @BeforeEach
    void openTheMapFresh() throws IOException {
        // Deleting first means a file left behind by an earlier failed run can't change the
        // starting layout.
        Files.deleteIfExists(PREFS);
        Screens.freshHuman();
        Lines.run("screen status");
        menu = CLIENT.screen;
        Lines.run("tab map");
        assertInstanceOf(EvolutionMapScreen.class, CLIENT.screen);
    }

    @AfterEach
    void closeIt() throws IOException {
        Screens.close();
        Files.deleteIfExists(PREFS);
    }

    @Test
    void aSearchNarrowsTheResults() {
        // Baseline taken from the "N results" line before anything is typed.
        int all = resultCount();
        // Clicks inside the search panel and then types, so the five letters land in the search
        // field.
        Lines.run("click 20 35", "type slime");
        assertEquals(4, resultCount());
        List<String> results = texts(0, 207);
        assertFalse(results.contains("Harpy"));
        // The matched part of a name is drawn apart (highlighted): "Metal " then "Slime".
        assertTrue(results.contains("Metal "), results.toString());
        // Five backspaces remove the five letters of "slime", so the count must return to the
        // baseline.
        Lines.run("key backspace", "key backspace", "key backspace", "key backspace", "key backspace");
        assertEquals(all, resultCount());
    }

    @Test
    void selectingARaceSetsTheStatusRouteAndButtons() {
        // Ghoul is selected again after each EP change, and the status is read after that
        // selection; the pattern accepts any one- or two-digit percentage below full.
        Lines.run("/crossevo ep set 1000", "select tensura:ghoul");
        assertTrue(status().matches("Requirements \\d{1,2}% met"), status());
        assertTrue(widget("Track").active);
        assertFalse(widget("Evolve").active);
        Lines.run("/crossevo ep set 30000", "select tensura:ghoul");
        assertEquals("Ready to evolve (100%)", status());
        assertTrue(widget("Evolve").active);
        // The player's own race has no path to it.
        Lines.run("select tensura:human");
        assertEquals("This path is locked.", status());
        assertFalse(widget("Track").active);
        assertFalse(widget("Evolve").active);
        // Two stages away: the route is listed, Track follows its next step, Evolve waits.
        Lines.run("select tensura:sage");
        assertEquals("Next step on the route: Enlightened Human", status());
        assertTrue(texts(742, 1000).containsAll(List.of("→ Human", "→ Enlightened Human", "→ Sage")));
        assertFalse(widget("Evolve").active);
        // Tracking a target two stages away sends the route's next step, enlightened_human, rather
        // than the sage, and the player's storage records that step.
        String out = Lines.run("click Track Next Step");
        assertTrue(out.contains("[packet to server] RequestMapEvolutionPacket[action=TRACK, target=tensura:enlightened_human]"), out);
        assertEquals("tensura:enlightened_human",
                TensuraStorages.getPlayerDataFrom(Lines.game().player).getTrackedEvolution().getRegistryName().toString());
        assertEquals("Tracking Enlightened Human", status());
    }

    @Test
    void evolvingFromTheMapClosesTheScreen() {
        Lines.run("select tensura:metal_slime");
        String out = Lines.run("click Evolve");
        // Evolving needs both the outgoing request and the server's close packet; after that the
        // client has no screen and the new race is set.
        assertTrue(out.contains("RequestMapEvolutionPacket[action=EVOLVE, target=tensura:metal_slime]"), out);
        assertTrue(out.contains("[packet to client] CloseEvolutionScreenPacket"), out);
        assertNull(CLIENT.screen);
        assertEquals("tensura:metal_slime", RaceAPI.getRaceFrom(CLIENT.player).getRace().orElseThrow().getRaceId().toString());
    }

    @Test
    void constellationViewScopeAndNameFilters() {
        // A view button's label names the view a click switches to, so after the click it reads
        // Constellation; the constellation view has no Collapse All button.
        Lines.run("click View: Family Bands");
        assertNotNull(widget("View: Constellation"));
        assertNull(widget("Collapse All"));
        Lines.run("click Scope: Connected");
        assertNotNull(widget("Scope: All"));
        // Name filters: only the chosen family's (or tier's) races are named, besides the player's own.
        Lines.run("click Names: All", "click Names: My Lineage", "click Family: Unknown");
        String family = CLIENT.screen.children().stream().map(w -> ((AbstractWidget) w).getMessage().getString())
                .filter(label -> label.startsWith("Family: ")).findFirst().orElseThrow().substring(8);
        assertNamedOnly(entry -> entry.family().primary().name().equalsIgnoreCase(family.replace(' ', '_')));
        Lines.run("click Names: Family", "click Tier: I");
        assertNotNull(widget("Tier: II"));
        assertNamedOnly(entry -> entry.resolved().stage().tier() == 2);
    }

    @Test
    void theConstellationFitCentresTheVisibleRaces() {
        Lines.run("click View: Family Bands");
        // The orbs and the bright route lines between the filter buttons and the help line; the view spans 211..738.
        BufferedImage frame = CLIENT.renderFrame(-1, -1).image();
        // The bounds start inverted (left at the right edge, right at the left edge), so the first
        // bright pixel sets both.
        int left = 738;
        int right = 211;
        for (int y = 55; y < 500; y++) {
            for (int x = 211; x < 738; x++) {
                int rgb = frame.getRGB(x, y);
                // A pixel whose brightest channel is above 0x80 counts as an orb or route line;
                // the darker background does not.
                if (Math.max(rgb >> 16 & 0xff, Math.max(rgb >> 8 & 0xff, rgb & 0xff)) > 0x80) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // The midpoint of the bright span must lie within 8 pixels of the view's centre, 474.5.
        assertEquals((211 + 738) / 2.0, (left + right) / 2.0, 8.0);
    }

    @Test
    void aRouteWhoseArcsAreAllSkippedStillDraws() {
        // Demon Slime to Vampire Lord: every arc among the drawn connections has a zero sweep.
        Lines.run("screen none", "race tensura:demon_slime", "screen status", "tab map", "click View: Family Bands",
                "select tensura:vampire_lord");
        // The frame is drawn, with the route's next step labelled on the map.
        assertTrue(texts(207, 742).contains("Vampire"));
    }

    /**
     * Passes only when every orb label drawn in the map column belongs to a scanned race that the
     * filter accepts.
     */
    private static void assertNamedOnly(Predicate<RaceCatalogEntry> filter) {
        Set<String> allowed = CrossEvolutionServices.scan(CLIENT.player).entries().values().stream().filter(filter)
                .map(RaceCatalogEntry::displayName).collect(Collectors.toSet());
        // Orb labels sit below the filter buttons and above the help line.
        List<String> named = drawn(207, 742).stream().filter(text -> text.y() > 70 && text.y() < 530).map(Drawn::text)
                .filter(name -> !name.equals("Human")).toList();
        // Without this check, an empty map would pass the containment test vacuously.
        assertFalse(named.isEmpty());
        assertTrue(allowed.containsAll(named), named + " not all in " + allowed);
    }

    @Test
    void aFamilyBandCollapsesAndExpands() {
        // On a fresh map the Slime band starts collapsed, showing its count; the header prefix
        // switches between ">" and "v" as it toggles.
        assertTrue(texts(207, 742).contains("> Slime  (4)"));
        assertFalse(texts(207, 742).contains("Metal Slime"));
        Lines.run("click > Slime");
        assertTrue(texts(207, 742).containsAll(List.of("v Slime", "Metal Slime")));
        Lines.run("click v Slime");
        assertTrue(texts(207, 742).contains("> Slime  (4)"));
    }

    @Test
    void dragPansAndTheWheelZoomsWithinItsBounds() {
        Drawn human = node("Human");
        // One tier column's width at the starting zoom, used as the reference for the zoom checks.
        int step = node("Enlightened Human").x() - human.x();
        // Dragging from (400,500) to (300,450) moves every node by (-100,-50).
        Lines.run("drag 400 500 300 450");
        assertEquals(List.of(human.x() - 100, human.y() - 50), List.of(node("Human").x(), node("Human").y()));
        // One wheel notch scales the spacing by 1.15.
        Lines.run("scroll 300 240 1");
        assertEquals(step * 1.15, node("Enlightened Human").x() - node("Human").x(), 2.0);
        // The band view's zoom stops at 2.5: one tier column is then 152 * 2.5 pixels on.
        Lines.run("scroll 300 240 30");
        // Thirty notches would scale by about 66 times, far beyond the cap, so the spacing ends
        // exactly at the capped width.
        assertEquals(380, node("Enlightened Human").x() - node("Human").x(), 1.0);
    }

    @Test
    void narrowScreensOpenOneDrawerAtATime() {
        // At 600x400 the wide three-column layout does not fit, so search and details become
        // drawers.
        Lines.run("resize 600 400");
        // Opening selects a race, which opens the details drawer over the map; the search drawer is shut.
        assertNotNull(widget("Track"));
        assertFalse(searchField());
        Lines.run("click Search");
        assertTrue(searchField());
        // Opening the search drawer hides the details, so the Track button is gone.
        assertNull(widget("Track"));
        // Selecting a race shuts search again and reopens the details with that race's buttons.
        Lines.run("select tensura:ghoul");
        assertFalse(searchField());
        assertTrue(widget("Evolve").active);
    }

    @Test
    void preferencesAreWrittenAndReadBack() throws IOException {
        // Expanding Slime removes it from the collapsed set, and escape closes the map and saves
        // the preferences file.
        Lines.run("click > Slime", "click View: Family Bands", "key escape");
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(PREFS)) {
            saved.load(in);
        }
        assertEquals("constellation", saved.getProperty("view"));
        List<String> collapsed = List.of(saved.getProperty("collapsed").split(","));
        // AVIAN stays in the saved list from the defaults, while the expanded SLIME does not.
        assertTrue(collapsed.contains("AVIAN") && !collapsed.contains("SLIME"), collapsed.toString());
        // Reopening reads the file back, so the view button and the expanded Slime band come back
        // as they were saved.
        Lines.run("tab map");
        assertNotNull(widget("View: Constellation"));
        Lines.run("click View: Constellation");
        assertTrue(texts(207, 742).contains("v Slime"));
    }

    @Test
    void backAndEscapeReturnToTheMenu() {
        Lines.run("key escape");
        // Escape returns to the status screen captured when the map was opened, not to a new one.
        assertSame(menu, CLIENT.screen);
        // From the evolution screen, Back opens a fresh one (it re-reads the race).
        Lines.run("screen evolution");
        Screen evolution = CLIENT.screen;
        Lines.run("tab map", "click Back");
        assertInstanceOf(EvolutionScreen.class, CLIENT.screen);
        // Back must build a new evolution screen rather than return the instance opened earlier.
        assertFalse(evolution == CLIENT.screen);
    }

    private static boolean searchField() {
        // The search drawer counts as open when any visible EditBox is among the screen's
        // children.
        return CLIENT.screen.children().stream().anyMatch(w -> w instanceof EditBox box && box.visible);
    }

    private static int resultCount() {
        String count = texts(0, 207).stream().filter(text -> text.endsWith(" results")).findFirst().orElseThrow();
        // Reads the number before the first space, so "12 results" gives 12; this throws when no
        // such line is drawn.
        return Integer.parseInt(count.substring(0, count.indexOf(' ')));
    }

    /** The status line under the details panel. */
    private static String status() {
        // The status line is the details-column text drawn at y 514; with none there the result is
        // empty.
        return drawn(742, 1000).stream().filter(text -> text.y() == 514).map(Drawn::text).findFirst().orElse("");
    }

    /** The band view's node labelled with the name (the map draws nodes inside 211..738). */
    private static Drawn node(String name) {
        // The first label in the map column that equals the name; this throws when the node is not
        // drawn.
        return drawn(207, 742).stream().filter(text -> text.text().equals(name)).findFirst().orElseThrow();
    }
}
