// Stand-in for NeoForge's ICancellableEvent (not on Maven Central): an event a listener can cancel, which stops the listeners after it.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
