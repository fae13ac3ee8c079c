// Stand-in for Minecraft's Level (not on Maven Central): a world, on the server or the client side, with its time, weather and blocks.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    private static final int MAX_BUILD_HEIGHT = 320;
    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    private long dayTime;
    private boolean raining;

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.clientSide = clientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Only the overworld has a day; there the sun is up from tick 23000 to tick 13000 of each day. */
    public boolean isDay() {
        // Fixed tick bounds stand in for Minecraft's sky-darkening test, which rain also affects;
        // here only the overworld can be day or night.
        long time = Math.floorMod(dayTime, 24000L);
        return dimension == OVERWORLD && (time < 13000L || time >= 23000L);
    }

    public boolean isNight() {
        return dimension == OVERWORLD && !isDay();
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public boolean isRainingAt(BlockPos pos) {
        // The biome is ignored here, so it rains in every biome.
        return raining && canSeeSky(pos);
    }

    /** True when no block stands above the position (the Nether has no sky). */
    public boolean canSeeSky(BlockPos pos) {
        if (dimension == NETHER) {
            return false;
        }
        for (BlockPos above = pos.above(); above.getY() < MAX_BUILD_HEIGHT; above = above.above()) {
            // Any non-air block hides the sky here, even glass, which Minecraft's sky-light check
            // sees through.
            if (!getBlockState(above).isAir()) {
                return false;
            }
        }
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        // Always true, and no neighbours are notified, unlike Minecraft.
        return true;
    }
}
