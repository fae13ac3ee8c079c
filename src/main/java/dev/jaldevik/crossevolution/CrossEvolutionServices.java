/*
 * Keeps one race scan result shared across the process and decides when to rebuild it. get()
 * checks the cached snapshot's entry count and a hash of the race registry ids against the live
 * registry, and calls scan() when they differ. A failure within the last 30 seconds suppresses
 * that rescan. scan() is synchronized and checks the engine's race-scan flag, so a call made while
 * a scan is running returns the cached or empty result instead of scanning again. The fields are
 * volatile so latest() and entry() read the last stored snapshot without locking.
 */
package dev.jaldevik.crossevolution;

import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.scan.ManasRaceScanner;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;
import dev.jaldevik.crossevolution.scan.RaceScanResult;

import io.github.manasmods.manascore.race.api.RaceAPI;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class CrossEvolutionServices {
    private static final ManasRaceScanner SCANNER = new ManasRaceScanner();
    /**
     * Null until the first successful scan; a failed scan never overwrites it.
     */
    private static volatile RaceScanResult latest;
    /**
     * Hash of the registry ids taken right after the last successful scan.
     */
    private static volatile int latestFingerprint;
    /**
     * Zero means no recent failure; a successful scan resets it.
     */
    private static volatile long lastFailureMillis;
    private static final long FAILURE_RETRY_DELAY_MS = 30_000L;

    private CrossEvolutionServices() {
    }

    private static RaceScanResult emptyResult() {
        return new RaceScanResult(Instant.now(), Map.of(), Map.of(), Map.of());
    }

    public static synchronized RaceScanResult scan(LivingEntity context) {
        // Re-entry guard: if a scan is already marked in progress, the cached or empty result is
        // returned.
        if (CrossEvolutionEngine.raceScanInProgress()) {
            return latest != null ? latest : emptyResult();
        }
        // The begin/end pair is closed in finally, so the in-progress flag is cleared even when
        // the scan throws.
        CrossEvolutionEngine.beginRaceScan();
        try {
            latest = SCANNER.scan(context);
            latestFingerprint = fingerprint(RaceAPI.getRaceRegistry().getIds());
            lastFailureMillis = 0L;
            return latest;
        } catch (Throwable raceScanFailure) {
            CrossEvolution.LOGGER.error("[CE] Race scan failed, keeping previous snapshot", raceScanFailure);
            // The fingerprint stays the previous snapshot's, so get() rescans once the backoff ends.
            // Marks the failure time; get() will not rescan for 30 seconds after it.
            lastFailureMillis = System.currentTimeMillis();
            return latest != null ? latest : emptyResult();
        } finally {
            CrossEvolutionEngine.endRaceScan();
        }
    }

    public static Optional<RaceScanResult> latest() {
        return Optional.ofNullable(latest);
    }

    public static RaceScanResult get(LivingEntity context) {
        // Same re-entry guard as scan(), checked before any registry access.
        if (CrossEvolutionEngine.raceScanInProgress()) {
            return latest != null ? latest : emptyResult();
        }
        RaceScanResult snapshot = latest;
        Set<ResourceLocation> ids;
        try {
            // If the registry cannot be read, the cached snapshot, or an empty one, is served
            // instead.
            ids = RaceAPI.getRaceRegistry().getIds();
        } catch (Throwable raceRegistryFailure) {
            return snapshot != null ? snapshot : emptyResult();
        }
        // A count mismatch alone triggers a rescan, even when the fingerprint still matches.
        if (snapshot == null
                || snapshot.entries().size() != ids.size()
                || fingerprint(ids) != latestFingerprint) {
            // Example: a failure at t=0 means a call at t=10s returns the old snapshot, while a
            // call at t=31s rescans.
            boolean recentlyFailed =
                    lastFailureMillis > 0L
                            && System.currentTimeMillis() - lastFailureMillis < FAILURE_RETRY_DELAY_MS;
            return recentlyFailed ? (snapshot != null ? snapshot : emptyResult()) : scan(context);
        }
        return snapshot;
    }

    /**
     * Order-dependent hash seeded with the set size, so it follows the set's iteration order; int
     * overflow simply wraps.
     */
    private static int fingerprint(Set<ResourceLocation> ids) {
        int hash = ids.size();
        for (ResourceLocation id : ids) {
            hash = 31 * hash + id.toString().hashCode();
        }
        return hash;
    }

    /**
     * Reads only the cached snapshot and never triggers a scan; empty if no scan has succeeded yet
     * or the id is absent.
     */
    public static Optional<RaceCatalogEntry> entry(String id) {
        RaceScanResult snapshot = latest;
        return snapshot == null ? Optional.empty() : Optional.ofNullable(snapshot.entries().get(id));
    }
}
