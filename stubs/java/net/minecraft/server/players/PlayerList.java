// Stand-in for Minecraft's PlayerList (not on Maven Central): the players on the server, joining, leaving and respawning through the game's events.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** The player's saved data is loaded (LoadFromFile), then it joins. */
    public void placeNewPlayer(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player));
        // Minecraft with NeoForge then fires PlayerLoggedInEvent; this stub does not.
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }

    /** Brings a dead player back at full health (the same object; the game would make a copy) and fires PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer player, boolean endConquered) {
        player.revive();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }
}
