// Stand-in for Tensura's TensuraStorages (not on Maven Central): per-entity energy and per-player evolution storage.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Keyed by UUID: the server and client views of one player share a storage, as a synced copy would be, so
// markDirty has nothing to sync.
public final class TensuraStorages {
    private static final Map<UUID, Existence> EXISTENCES = new ConcurrentHashMap<>();
    private static final Map<UUID, PlayerData> PLAYERS = new ConcurrentHashMap<>();

    private TensuraStorages() {
    }

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return EXISTENCES.computeIfAbsent(entity.getUUID(), id -> new Existence());
    }

    public static PlayerData getPlayerDataFrom(Player player) {
        return PLAYERS.computeIfAbsent(player.getUUID(), id -> new PlayerData());
    }

    public static final class PlayerData {
        private ManasRace trackedEvolution;

        public ManasRace getTrackedEvolution() {
            return trackedEvolution;
        }

        public void setTrackedEvolution(ManasRace race) {
            trackedEvolution = race;
        }

        public void markDirty() {
        }
    }

    private static final class Existence implements IExistence {
        private double baseMagicule;
        private double baseAura;
        private double magicule;
        private double aura;
        private boolean trueDemonLord;
        private boolean trueHero;
        private boolean spiritualForm;

        public double getBaseMagicule() { return baseMagicule; }
        public void setBaseMagicule(double value) { baseMagicule = Math.max(0, value); }
        public double getBaseAura() { return baseAura; }
        public void setBaseAura(double value) { baseAura = Math.max(0, value); }
        public double getMagicule() { return magicule; }
        public void setMagicule(double value) { magicule = Math.max(0, value); }
        public double getAura() { return aura; }
        public void setAura(double value) { aura = Math.max(0, value); }
        public boolean isTrueDemonLord() { return trueDemonLord; }
        public void setTrueDemonLord(boolean value) { trueDemonLord = value; }
        public boolean isTrueHero() { return trueHero; }
        public void setTrueHero(boolean value) { trueHero = value; }
        public boolean isSpiritualForm() { return spiritualForm; }
        public void setSpiritualForm(boolean value) { spiritualForm = value; }
        public void markDirty() {}
    }
}
