// Stand-in for Architectury's Registrar (not on Maven Central): a registry of one kind of entry, by id, with holders that carry tags.
package dev.architectury.registry.registries;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registrar<T> {
    private final Registry<T> registry;

    public Registrar(ResourceKey<Registry<T>> key) {
        this.registry = new Registry<>(key);
    }

    /** Registers the supplied entry now and returns it. */
    public <E extends T> E register(ResourceLocation id, Supplier<E> supplier) {
        // Architectury's Registrar returns a RegistrySupplier instead of the entry, and may call
        // the supplier later.
        return Registry.register(registry, id, supplier.get());
    }

    public T get(ResourceLocation id) {
        return registry.get(id);
    }

    public ResourceLocation getId(T entry) {
        return registry.getKey(entry);
    }

    public Set<ResourceLocation> getIds() {
        return registry.keySet();
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return registry.entrySet();
    }

    /** The entry's holder (tags are bound on it with bindTags), or null when the id is not registered. */
    public Holder.Reference<T> getHolder(ResourceLocation id) {
        return registry.getHolder(id).orElse(null);
    }
}
