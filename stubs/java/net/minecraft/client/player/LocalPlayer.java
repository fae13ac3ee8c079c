// Stand-in for Minecraft's LocalPlayer (not on Maven Central): the client's player. In the single-player stand-in it
// mirrors the server player: the same profile, so the same UUID and the race and energy data stored under it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.getGameProfile());
    }
}
