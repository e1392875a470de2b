/* Stand-in for Minecraft's command source: who runs a command, at which permission, and where feedback goes. */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer entity;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerPlayer entity, int permission) {
        this.server = server;
        this.entity = entity;
        this.permission = permission;
    }

    /** The console source, with permission 4. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, 4);
    }

    /** A player's source, at that player's permission level. */
    public static CommandSourceStack of(ServerPlayer player) {
        // Levels below 4 become 0 here; the game keeps the player's exact level.
        return new CommandSourceStack(player.server, player, player.hasPermissions(4) ? 4 : 0);
    }

    public MinecraftServer getServer() { return server; }

    public Player getEntity() { return entity; }

    public boolean hasPermission(int level) { return permission >= level; }

    private void send(Component message) {
        if (entity != null) entity.sendSystemMessage(message);
        else server.sendSystemMessage(message);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        send(text);
        if (broadcast) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Sends the bare text; the game wraps it as a grey italic "[name: text]" notice.
                if (p != entity && p.hasPermissions(2)) p.sendSystemMessage(text);
            }
        }
    }

    public void sendFailure(Component message) { send(message); }
}
