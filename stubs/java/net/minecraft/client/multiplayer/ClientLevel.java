// Stand-in for Minecraft's ClientLevel (not on Maven Central): the client's copy of the world, a level on the client side.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true, Level.OVERWORLD);
    }
}
