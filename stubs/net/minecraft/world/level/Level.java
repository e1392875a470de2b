/*
 * Stand-in for Minecraft's Level: a dimension with a plain block map in which unset positions hold
 * the host's default block (stone) and set positions hold what was placed there, air after a break.
 */
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            new ResourceKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final BlockState fill;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    public Level(ResourceKey<Level> dimension, boolean clientSide, BlockState fill) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.fill = fill;
    }

    public boolean isClientSide() { return clientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, fill); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        return true;
    }
}
