/*
 * Builds the whole race catalog export in memory as key=value lines and then writes it in one
 * call. A header gives the scan time and counts, then comes one bracketed block per race. The
 * races and the edge roles are both walked through TreeMap copies, so their order follows String
 * key order and is the same on every run. The optional stage, lineage, family and power groups are
 * each written only when present. Set-valued fields are sorted too, so the same scan gives the
 * same text.
 */
package dev.jaldevik.crossevolution.scan;

import dev.jaldevik.crossevolution.family.LineageEdgeRole;
import dev.jaldevik.crossevolution.family.ResolvedFamily;
import dev.jaldevik.crossevolution.lineage.ResolvedLineage;
import dev.jaldevik.crossevolution.stage.RacePowerEvidence;
import dev.jaldevik.crossevolution.stage.ResolvedStage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.neoforged.fml.loading.FMLPaths;

/** Exports a scan as plain text: one block per race, sorted by id, then the edge roles. */
public final class CatalogWriter {
    /**
     * The export's name inside the mod's own folder under the loader's config directory.
     */
    private static final String FILE_NAME = "race_catalog.txt";

    private CatalogWriter() {
    }

    /** Writes config/cross_evolution/race_catalog.txt, replacing an earlier export, and returns its path. */
    public static Path write(RaceScanResult result) throws IOException {
        // createDirectories does nothing when the folder already exists, so repeated exports don't
        // fail here.
        Path directory = FMLPaths.CONFIGDIR.get().resolve("cross_evolution");
        Files.createDirectories(directory);
        Path file = directory.resolve(FILE_NAME);
        StringBuilder out = new StringBuilder();
        out.append("# Cross Evolution race catalog\n");
        out.append("scanned_at=").append(result.createdAt()).append('\n');
        out.append("races=").append(result.entries().size()).append('\n');
        out.append("edge_roles=").append(result.edgeRoles().size()).append('\n');
        // Copying into a TreeMap sorts the blocks by map key rather than by the scan's own map
        // order.
        for (RaceCatalogEntry entry : new TreeMap<>(result.entries()).values()) {
            out.append('\n').append('[').append(entry.id()).append("]\n");
            line(out, "name", entry.displayName());
            line(out, "namespace", entry.namespace());
            line(out, "parents", join(entry.parents()));
            line(out, "children", join(entry.children()));
            // join sorts each set, so the line does not depend on the set's iteration order.
            line(out, "scan_errors", join(entry.scanErrors()));
            stage(out, entry.resolved());
            lineage(out, entry.lineage());
            family(out, entry.family());
            power(out, entry.power());
        }
        out.append("\n[edge roles]\n");
        for (Map.Entry<String, LineageEdgeRole> role : new TreeMap<>(result.edgeRoles()).entrySet()) {
            line(out, role.getKey(), role.getValue().name());
        }
        // writeString with no options creates the file or truncates an existing one, which is how
        // an earlier export gets replaced.
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        return file;
    }

    private static void stage(StringBuilder out, ResolvedStage stage) {
        // A null group leaves all of its keys out of the block, whereas a null single value still
        // writes its key with an empty value.
        if (stage == null) return;
        line(out, "stage", stage.stage().name());
        line(out, "tier", stage.stage().tier());
        // The confidence followed by its score; a score of 0.8765 is written as "0.877" and a
        // score of 1.0 as "1".
        line(out, "stage_confidence", stage.confidence() + " " + number(stage.confidenceScore()));
        line(out, "depth", stage.depth());
        line(out, "height", stage.height());
        line(out, "stage_diagnostics", String.join(", ", stage.diagnostics()));
    }

    private static void lineage(StringBuilder out, ResolvedLineage lineage) {
        if (lineage == null) return;
        line(out, "lineage_root", lineage.primaryRoot());
        line(out, "lineage_anchor", lineage.branchAnchor());
        line(out, "lineage_roots", join(lineage.roots()));
        line(out, "lineage_distance", lineage.distanceFromRoot());
        line(out, "lineage_confidence", lineage.confidence() + " " + number(lineage.confidenceScore()));
    }

    private static void family(StringBuilder out, ResolvedFamily family) {
        if (family == null) return;
        line(out, "family", family.primary().name());
        line(out, "families", join(family.families().stream().map(Enum::name).toList()));
        line(out, "family_confidence", family.confidence() + " " + number(family.confidenceScore()));
        line(out, "family_source", family.sourceId());
    }

    private static void power(StringBuilder out, RacePowerEvidence power) {
        if (power == null) return;
        line(out, "power_base_ep", number(power.baseEp()));
        line(out, "power_magicules", number(power.magicules()));
        line(out, "power_health", number(power.health()));
        line(out, "power_attack", number(power.attack()));
        line(out, "power_requirement_ep", number(power.originalRequirementEp()));
        line(out, "power_semantic_tier", power.semanticPowerTier());
        line(out, "power_percentile", number(power.globalPercentile()));
        line(out, "power_evidence", String.join(", ", power.evidence()));
    }

    private static void line(StringBuilder out, String key, Object value) {
        // A null value becomes an empty string after '=', so the key is still listed.
        out.append(key).append('=').append(value == null ? "" : value).append('\n');
    }

    private static String join(Collection<String> values) {
        // A null collection gives an empty value, and the elements are joined in their natural
        // order with ", ".
        return values == null ? "" : values.stream().sorted().collect(Collectors.joining(", "));
    }

    private static String number(double value) {
        // Whole numbers below 1e15 print without decimals (2500.0 gives "2500"); anything else
        // gets three decimals (1.23456 gives "1.235"). NaN fails the equality and infinity fails
        // the size check, so both go through the format and print as "NaN" and "Infinity".
        return value == Math.rint(value) && Math.abs(value) < 1e15
                ? Long.toString((long) value) : String.format(Locale.ROOT, "%.3f", value);
    }
}
