/*
 * Stand-in for Minecraft's client: the connection while connected, the local player, the resource
 * pack folder and selection, and the queue of tasks that execute hands to the client thread, which
 * the host drains each tick.
 */
package net.minecraft.client;

import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.fml.loading.FMLPaths;

public class Minecraft extends BlockableEventLoop {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile LocalPlayer player;
    private volatile ClientPacketListener connection;
    private final PackRepository packs = new PackRepository();

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public Path getResourcePackDirectory() { return FMLPaths.GAMEDIR.get().resolve("resourcepacks"); }

    public PackRepository getResourcePackRepository() { return packs; }

}
