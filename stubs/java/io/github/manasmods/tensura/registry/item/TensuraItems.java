// Stand-in for Tensura's item registrations (not on Maven Central): the Tensura item an evolution consumes.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class TensuraItems {
    public static final Item MAGIC_ORE = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", "magic_ore"), new Item());

    private TensuraItems() {
    }
}
