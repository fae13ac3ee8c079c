/*
 * Immutable snapshot of one race scan: catalog entries, pipeline traces and lineage edge roles
 * keyed by string, plus a creation instant. The compact constructor copies each map, turning null
 * traces or edge roles into empty maps, and the shorter constructors delegate with empty maps.
 * stageCounts and familyCounts tally entries per enum constant, listing every constant even when
 * its count is zero.
 */
package dev.jaldevik.crossevolution.scan;

import dev.jaldevik.crossevolution.family.LineageEdgeRole;
import dev.jaldevik.crossevolution.family.RaceFamily;
import dev.jaldevik.crossevolution.stage.EvolutionStage;
import dev.jaldevik.crossevolution.stage.StageResolver;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;

public record RaceScanResult(
        Instant createdAt,
        Map<String, RaceCatalogEntry> entries,
        Map<String, StageResolver.PipelineTrace> traces,
        Map<String, LineageEdgeRole> edgeRoles) {

    public RaceScanResult {
        // entries has no null check, so a null map, key or value makes Map.copyOf throw.
        entries = Map.copyOf(entries);
        traces = traces == null ? Map.of() : Map.copyOf(traces);
        edgeRoles = edgeRoles == null ? Map.of() : Map.copyOf(edgeRoles);
    }

    public RaceScanResult(Instant createdAt, Map<String, RaceCatalogEntry> entries) {
        this(createdAt, entries, Map.of(), Map.of());
    }

    public RaceScanResult(
            Instant createdAt,
            Map<String, RaceCatalogEntry> entries,
            Map<String, StageResolver.PipelineTrace> traces) {
        this(createdAt, entries, traces, Map.of());
    }

    public Map<EvolutionStage, Long> stageCounts() {
        // Pre-filling every constant with 0L means compute never sees a null count; the EnumMap
        // iterates in declaration order.
        Map<EvolutionStage, Long> counts = new EnumMap<>(EvolutionStage.class);
        for (EvolutionStage stage : EvolutionStage.values()) {
            counts.put(stage, 0L);
        }
        entries.values().forEach(entry ->
                counts.compute(entry.resolved().stage(), (ignored, value) -> value + 1L));
        return counts;
    }

    public Map<RaceFamily, Long> familyCounts() {
        Map<RaceFamily, Long> counts = new EnumMap<>(RaceFamily.class);
        for (RaceFamily family : RaceFamily.values()) {
            counts.put(family, 0L);
        }
        entries.values().forEach(entry ->
                counts.compute(entry.family().primary(), (ignored, value) -> value + 1L));
        return counts;
    }
}
