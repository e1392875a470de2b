/*
 * Stand-in for Minecraft's server-side connection of one player. As plain state it keeps what was
 * sent and the disconnect reason; the server host overrides send and disconnect to use its socket.
 */
package net.minecraft.server.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    public final List<CustomPacketPayload> sent = new CopyOnWriteArrayList<>();
    public volatile Component disconnectReason;

    public SocketAddress getRemoteAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0); }

    public void send(CustomPacketPayload payload) { sent.add(payload); }

    public void disconnect(Component reason) { disconnectReason = reason; }
}
