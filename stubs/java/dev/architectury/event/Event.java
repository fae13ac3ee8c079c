// Stand-in for Architectury's Event (not on Maven Central): a list of listeners called through one invoker.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);
}
