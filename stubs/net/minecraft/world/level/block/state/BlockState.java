/* Stand-in for Minecraft's block state: a block with no properties. */
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(TagKey<Block> tag) { return block.hasTag(tag); }

    public boolean canOcclude() { return block.occludes(); }
}
