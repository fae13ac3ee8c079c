// Stand-in for Minecraft's Player (not on Maven Central): a living entity with a profile, an inventory, and the chat it receives.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final List<Component> receivedMessages = new CopyOnWriteArrayList<>();
    private final List<SoundEvent> playedSounds = new CopyOnWriteArrayList<>();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The host has no game modes: its player plays in survival. */
    public boolean isCreative() {
        return false;
    }

    /** NeoForge fires the player's tick event after the game's own tick. */
    @Override
    public void tick() {
        super.tick();
        // NeoForge also posts PlayerTickEvent.Pre before the tick; only Post is posted here.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        receivedMessages.add(message);
    }

    /** Every chat, system and action-bar message this player has received, oldest first (the host reads and clears it). */
    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Source, volume and pitch are ignored.
        playedSounds.add(sound);
    }

    /** The sounds played to this player, oldest first. */
    public List<SoundEvent> getPlayedSounds() {
        return playedSounds;
    }
}
