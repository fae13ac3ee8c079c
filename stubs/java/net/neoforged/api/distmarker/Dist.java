// Stand-in for NeoForge's Dist (not on Maven Central): the physical side (the host is a client).
package net.neoforged.api.distmarker;

public enum Dist {
    /**
     * NeoForge also has DEDICATED_SERVER.
     */
    CLIENT
}
