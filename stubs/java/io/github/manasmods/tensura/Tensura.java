// Stand-in for Tensura's common start-up (not on Maven Central): registers its races, attribute hooks and packets.
package io.github.manasmods.tensura;

import io.github.manasmods.manascore.network.api.util.NetworkUtils;
import io.github.manasmods.tensura.handler.AttributeHandler;
import io.github.manasmods.tensura.network.c2s.RequestEvolutionPacket;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

public final class Tensura {
    private static boolean initialized;

    private Tensura() {
    }

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        TensuraRaces.register();
        AttributeHandler.init();
        NetworkUtils.registerC2SPayload(RequestEvolutionPacket.TYPE, RequestEvolutionPacket.STREAM_CODEC, RequestEvolutionPacket::handle);
    }
}
