// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.BlockHitResult: a ray's hit on a block, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    private BlockHitResult(boolean miss, Vec3 location, BlockPos blockPos) {
        super(location);
        this.miss = miss;
        this.blockPos = blockPos;
    }

    /**
     * Takes no Direction, unlike Minecraft's miss(location, direction, pos).
     */
    public static BlockHitResult miss(Vec3 location, BlockPos pos) {
        return new BlockHitResult(true, location, pos);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
