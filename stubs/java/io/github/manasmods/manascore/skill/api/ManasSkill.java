// Stand-in for ManasCore's ManasSkill (not on Maven Central): a skill with a registry id and a translated name.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class ManasSkill {
    private final ResourceLocation id;

    public ManasSkill(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getRegistryName() {
        return id;
    }

    public MutableComponent getName() {
        return Component.translatable(id.getNamespace() + ".skill." + id.getPath());
    }
}
