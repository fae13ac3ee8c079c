// Stand-in for the optional Great Sage mod's EvolutionPayload (not on Maven Central): the packet that plays its evolution animation.
package dev.dedek.greatsage.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EvolutionPayload(ResourceLocation oldRaceId, Component oldRaceName, ResourceLocation newRaceId, Component newRaceName)
        implements CustomPacketPayload {
    public static final Type<EvolutionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("greatsage", "evolution"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
