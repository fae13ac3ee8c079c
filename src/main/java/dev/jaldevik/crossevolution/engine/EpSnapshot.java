package dev.jaldevik.crossevolution.engine;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Captures a player's EP-relevant state before an evolution so it can be restored after.
 *
 * <ul>
 *   <li>The base max EP as reported by {@link EnergyHelper#getBaseMaxEP}.</li>
 *   <li>Current and max Magicule and Aura values.</li>
 * </ul>
 */
public final class EpSnapshot {

    /**
     * Five minutes. A snapshot exactly this old is still valid, because expiry uses a strict
     * greater-than.
     */
    private static final long SNAPSHOT_TTL_MILLIS = 300000L;
    private static final Map<UUID, Snap> SNAPSHOTS = new ConcurrentHashMap<>();

    private EpSnapshot() {}

    /**
     * Snapshot of the EP-relevant fields and the clock time it was captured.
     *
     * @param capturedAt {@link System#currentTimeMillis()} at capture time;
     *                   used to expire stale snapshots that weren't consumed.
     */
    public record Snap(
            double baseMaxEp,
            double curM,
            double curA,
            double maxM,
            double maxA,
            long capturedAt) {

        boolean expired(long now) {
            return now - capturedAt > SNAPSHOT_TTL_MILLIS;
        }
    }

    /**
     * Captures the player's current EP state into the in-memory snapshot map.
     * Any previous snapshot for the same player is overwritten.
     *
     * <p>Has no effect if the player is null or Tensura APIs throw — in that case no snapshot
     * exists and the matching {@link #consume(ServerPlayer)} call simply returns null.
     */
    public static void capture(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.getUUID();
        try {
            // Stale entries are swept only here, on capture. A snapshot that is never consumed
            // stays in the map until another capture, a discard or a clear.
            purgeExpired(System.currentTimeMillis());

            // All values are read before the put. If any read throws, the previous snapshot for
            // this player is left as it was and is not replaced.
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            Snap snap = new Snap(
                    EnergyHelper.getBaseMaxEP(player),
                    existence.getMagicule(),
                    existence.getAura(),
                    EnergyHelper.getMaxMagicule(player),
                    EnergyHelper.getMaxAura(player),
                    System.currentTimeMillis()
            );
            // The timestamp is the second clock read, so it can be slightly later than the purge
            // time used above.
            SNAPSHOTS.put(id, snap);
        } catch (Throwable ignored) {
            // Player state could not be read — silently skip.
        }
    }

    /**
     * Removes and returns the player's snapshot, or null if no snapshot exists or the snapshot
     * is older than {@link #SNAPSHOT_TTL_MILLIS}.
     */
    public static Snap consume(ServerPlayer player) {
        if (player == null) return null;
        // The entry is removed even when it has expired, so a stale snapshot is dropped rather
        // than left behind.
        Snap snap = SNAPSHOTS.remove(player.getUUID());
        // A clock that moves backwards gives a negative age, which never counts as expired.
        if (snap != null && snap.expired(System.currentTimeMillis())) return null;
        return snap;
    }

    /**
     * Removes any snapshot for the given UUID without applying it.
     */
    public static void discard(UUID playerId) {
        if (playerId != null) SNAPSHOTS.remove(playerId);
    }

    /** Drops all pending snapshots. */
    public static void clear() {
        SNAPSHOTS.clear();
    }

    private static void purgeExpired(long now) {
        SNAPSHOTS.entrySet().removeIf(e -> e.getValue().expired(now));
    }
}
