/* Stand-in for Minecraft's server-side level. */
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's ServerLevel, which keeps chunks, this stub returns the given fill block for
 * any position not set.
 */
public class ServerLevel extends Level {
    public ServerLevel(ResourceKey<Level> dimension, BlockState fill) { super(dimension, false, fill); }
}
