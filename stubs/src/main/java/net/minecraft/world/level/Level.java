// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.Level: a dimension with game and day time; it holds no
// blocks, so every ray misses and every position is air.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.parse("dimension"), ResourceLocation.parse("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Advances game time and day time by one tick, as the level tick does. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public BlockHitResult clip(ClipContext context) {
        return BlockHitResult.miss(context.getTo(), BlockPos.containing(context.getTo().x, context.getTo().y, context.getTo().z));
    }

    public BlockState getBlockState(BlockPos pos) {
        return BlockState.AIR;
    }
}
