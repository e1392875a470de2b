/* Stand-in for Minecraft's block type: its display name, its tags and whether it occludes. */
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final Set<TagKey<Block>> tags;
    private final boolean occludes;
    private final BlockState defaultState = new BlockState(this);

    public Block(String name, Set<TagKey<Block>> tags, boolean occludes) {
        this.name = name;
        this.tags = Set.copyOf(tags);
        this.occludes = occludes;
    }

    /**
     * Gives a literal of the stored name in this stub; Minecraft gives a translatable component of
     * the block's description id.
     */
    public MutableComponent getName() { return Component.literal(name); }

    public BlockState defaultBlockState() { return defaultState; }

    public boolean hasTag(TagKey<Block> tag) { return tags.contains(tag); }

    public boolean occludes() { return occludes; }
}
