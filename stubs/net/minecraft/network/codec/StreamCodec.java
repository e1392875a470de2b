/* Stand-in for Minecraft's StreamCodec: encodes a value to a buffer and decodes it back. */
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
