// Stand-in for NeoForge's PlayerEvent (not on Maven Central): events about a player: leaving, respawning, loading its data.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    /** Fired when the player's saved data is read, as the player joins. */
    public static class LoadFromFile extends PlayerEvent {
        /**
         * Lacks NeoForge's player folder and UUID.
         */
        public LoadFromFile(Player player) {
            super(player);
        }
    }
}
