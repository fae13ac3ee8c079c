// Stand-in for NeoForge's EventPriority (not on Maven Central): the order listeners run in, highest first.
package net.neoforged.bus.api;

public enum EventPriority {
    /**
     * Only two of NeoForge's five priorities.
     */
    NORMAL, LOWEST
}
