// Stand-in for NeoForge's FakePlayer (not on Maven Central): a server player that stands for a machine, not a person.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    /**
     * Takes the server too, unlike NeoForge.
     */
    public FakePlayer(MinecraftServer server, ServerLevel level, GameProfile name) {
        super(server, level, name);
    }
}
