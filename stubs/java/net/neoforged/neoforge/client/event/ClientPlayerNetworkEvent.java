// Stand-in for NeoForge's ClientPlayerNetworkEvent (not on Maven Central): fired on NeoForge.EVENT_BUS when the client
// player logs in to or out of a game.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * No player or connection here.
     */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
