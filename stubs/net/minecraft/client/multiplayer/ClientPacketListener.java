/* Stand-in for Minecraft's client connection: the client host overrides send to use its socket. */
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    public final List<CustomPacketPayload> sent = new CopyOnWriteArrayList<>();

    public void send(CustomPacketPayload payload) { sent.add(payload); }
}
