// Stand-in for NeoForge's IEventBus (not on Maven Central): where listeners are added and events posted.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Takes a Class and adds its static @SubscribeEvent methods. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);
}
