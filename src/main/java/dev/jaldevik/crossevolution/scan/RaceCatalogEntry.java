package dev.jaldevik.crossevolution.scan;

import dev.jaldevik.crossevolution.family.ResolvedFamily;
import dev.jaldevik.crossevolution.lineage.ResolvedLineage;
import dev.jaldevik.crossevolution.stage.RacePowerEvidence;
import dev.jaldevik.crossevolution.stage.ResolvedStage;

import io.github.manasmods.manascore.race.api.ManasRace;

import java.util.Set;

/**
 * One scanned race: its registry id and namespace, display name, the race itself, its graph links
 * (parent and child ids), the scan diagnostics and the resolved stage, lineage, family and power.
 */
public record RaceCatalogEntry(
        String id,
        String namespace,
        String displayName,
        ManasRace race,
        Set<String> parents,
        Set<String> children,
        Set<String> scanErrors,
        ResolvedStage resolved,
        ResolvedLineage lineage,
        ResolvedFamily family,
        RacePowerEvidence power
) {}
