// Stand-in for NeoForge's Event (not on Maven Central): the base of everything posted on an event bus.
package net.neoforged.bus.api;

/**
 * (none)
 */
public abstract class Event {
    boolean canceled;
}
