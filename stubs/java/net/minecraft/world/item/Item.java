// Stand-in for Minecraft's Item (not on Maven Central): a kind of item, registered under an id.
package net.minecraft.world.item;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    public Component getDescription() {
        return Component.translatable(Util.makeDescriptionId("item", BuiltInRegistries.ITEM.getKey(this)));
    }
}
