/* Stand-in for Minecraft's ResourceKey: a typed key, used here for dimensions. */
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
