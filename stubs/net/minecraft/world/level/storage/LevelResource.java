/* Stand-in for Minecraft's world-folder locations: only the world root. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
