/*
 * Runs /crossevo dump in the game, finds the printed path and checks that it is the config file
 * the test expects. It then checks the catalog's text: a race count equal to the registry's size,
 * one block per registered race, Sage's fields, Demon Lord's two parents and the edge roles
 * section with its count.
 */
package dev.jaldevik.crossevolution.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Lines;

import io.github.manasmods.manascore.race.api.RaceAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Job 3's export: /crossevo dump writes the scanned catalog and prints where. */
class CatalogWriterTest {
    @Test
    void dumpWritesEveryRaceAndTheEdgeRoles() throws IOException {
        Path expected = FMLPaths.CONFIGDIR.get().resolve("cross_evolution/race_catalog.txt");
        // Deleted first, so the file read below can only come from this dump.
        Files.deleteIfExists(expected);
        String out = Lines.run("login", "op on", "race tensura:human", "/crossevo dump");
        Matcher printed = Pattern.compile("\\[chat] Catalog written to (.+)").matcher(out);
        assertTrue(printed.find(), out);
        // Both paths are made absolute and normalized, since the printed form may be relative or
        // differently written.
        assertEquals(expected.toAbsolutePath().normalize(), Path.of(printed.group(1).strip()).toAbsolutePath().normalize());
        String catalog = Files.readString(expected);

        assertTrue(catalog.contains("races=" + RaceAPI.getRaceRegistry().getIds().size() + "\n"), catalog);
        for (ResourceLocation id : RaceAPI.getRaceRegistry().getIds()) {
            assertTrue(catalog.contains("\n[" + id + "]\n"), () -> id + " missing:\n" + catalog);
        }
        // A race block runs from its header to the first blank line, so the Sage fields are
        // searched only inside Sage's block.
        String block = catalog.substring(catalog.indexOf("[tensura:sage]"));
        String sage = block.substring(0, block.indexOf("\n\n"));
        for (String line : new String[] {"name=Sage", "parents=tensura:enlightened_human", "children=tensura:saint", "stage=ASCENDED",
                "tier=3", "lineage_root=tensura:human", "family=HUMANOID", "power_requirement_ep=100000"}) {
            assertTrue(sage.contains("\n" + line + "\n"), () -> line + " missing:\n" + sage);
        }
        // Demon Lord is reached by Arch Demon's awakening and by Vampire Lord's harvest festival.
        assertTrue(catalog.contains("\n[tensura:demon_lord]\nname=Demon Lord\nnamespace=tensura\n"
                + "parents=tensura:arch_demon, tensura:vampire_lord\n"), catalog);
        // The edge roles section is taken to run to the end of the file.
        String roles = catalog.substring(catalog.indexOf("\n[edge roles]\n"));
        assertTrue(roles.contains("\ntensura:human->tensura:enlightened_human=LINEAGE\n"), roles);
        assertTrue(roles.contains("\ntensura:vampire_lord->tensura:demon_lord=METAMORPHOSIS\n"), roles);
        Matcher count = Pattern.compile("edge_roles=(\\d+)").matcher(catalog);
        assertTrue(count.find());
        // After strip, the first line is the "[edge roles]" header, hence the minus one; a header
        // plus 2 roles splits into 3 lines and gives 2.
        assertEquals(Integer.parseInt(count.group(1)), roles.strip().split("\n").length - 1, roles);
    }
}
