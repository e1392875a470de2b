/* Stand-in for Minecraft's server player: its connection, server, game mode and permission level. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final List<Component> received = new CopyOnWriteArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private volatile boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile,
                        ServerGamePacketListenerImpl connection) {
        super(level, profile);
        this.server = server;
        this.connection = connection;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    @Override
    public void sendSystemMessage(Component message) { received.add(message); }

    public boolean setGameMode(GameType mode) {
        boolean changed = gameMode != mode;
        gameMode = mode;
        return changed;
    }

    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        this.level = target;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Checks the level stored on this player, not the server's operator list as Minecraft does.
     */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void setPermissionLevel(int level) { permissionLevel = level; }

    public boolean hasDisconnected() { return disconnected; }

    public void markDisconnected() { disconnected = true; }
}
