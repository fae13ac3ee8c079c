package dev.jaldevik.crossevolution.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.jaldevik.crossevolution.client.MutationSyncData;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;

import host.Lines;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Job 16: after a race is set or the player respawns, SyncMutationPacket brings the mutation to the client's MutationSyncData. */
class MutationSyncTest {
    @Test
    void theMutationReachesTheClientAfterARaceChangeOrARespawn() {
        // The client data is looked up by the player's UUID.
        UUID id = Lines.game().player.getUUID();
        ResourceLocation harpy = ResourceLocation.fromNamespaceAndPath("tensura", "harpy");
        Lines.run("login", "op on", "respawn", "race tensura:harpy", "/crossevo ep set 5000000", "map evolve tensura:lesser_demon");
        // The origin sent is the donor race, Harpy.
        assertEquals(harpy, MutationSyncData.originId(id));
        int color = CrossEvolutionData.mutationColor(Lines.race());
        // The client holds the same colour the server stored.
        assertEquals(color, MutationSyncData.mutationColor(id));
        Lines.run("logout", "login"); // the client forgets every mutation when it logs in
        assertNull(MutationSyncData.originId(id));
        Lines.run("respawn");
        // A respawn sends the mutation again.
        assertEquals(harpy, MutationSyncData.originId(id));
        Lines.run("race tensura:human"); // a fresh race has no mutation: the client's is cleared
        assertNull(MutationSyncData.originId(id));
    }
}
