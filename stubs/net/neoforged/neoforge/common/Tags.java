/* Stand-in for NeoForge's common tags: only the block tag of ores (c:ores). */
package net.neoforged.neoforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Tags {
    public static class Blocks {
        public static final TagKey<Block> ORES = new TagKey<>(ResourceLocation.fromNamespaceAndPath("c", "ores"));
    }
}
