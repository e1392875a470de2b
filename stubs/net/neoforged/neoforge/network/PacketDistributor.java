/*
 * Stand-in for NeoForge's PacketDistributor: hands payloads to the client's connection or to a
 * server player's connection, which encode them with the registered codec and send them.
 */
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor {

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        connection.send(payload);
        for (CustomPacketPayload p : more) connection.send(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        player.connection.send(payload);
        for (CustomPacketPayload p : more) player.connection.send(p);
    }
}
