/*
 * Host program standing in for the Minecraft dedicated server (the game's server entry point).
 * Arguments: game directory (default ".") and loopback port (default 25565; 0 picks a free one).
 * It loads the mod as a server distribution, fires command registration and ServerStartingEvent,
 * then runs a server thread at 20 ticks a second that fires ServerTickEvent.Post and runs the tasks
 * queued by MinecraftServer.execute and IPayloadContext.enqueueWork. Clients connect on loopback
 * (LoopbackConnection) and join under the offline UUID of their name. Console lines: a command such
 * as "clientaudit stats" (with or without "/") runs as the console with permission 4; "op <name>";
 * "break <player> <blockId> <x> <y> <z>"; "stop" fires ServerStoppingEvent and exits.
 */
package net.minecraft.server;

import com.cysalin.clientaudit.ClientAudit;
import com.cysalin.clientaudit.events.BlockBreakListener;
import com.mojang.authlib.GameProfile;

import io.netty.handler.codec.DecoderException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.LoopbackConnection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;
    private static IEventBus modBus;

    private final MinecraftServer server;
    private final ServerLevel overworld;
    private final ServerSocket socket;
    private final Thread thread = new Thread(this::run, "Server thread");
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        Main host = start(Path.of(args.length > 0 ? args[0] : "."),
                args.length > 1 ? Integer.parseInt(args[1]) : 25565);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) host.console(line);
            } catch (IOException ignored) {
            }
        }, "Server console");
        // The end of standard input does not stop the server; only "stop" does.
        console.setDaemon(true);
        console.start();
        host.thread.join();
        System.exit(0);
    }

    /**
     * Loads the mod once per JVM, as the loader does at game start: sets the game directory and
     * distribution, constructs the mod with its own mod bus, registers the @EventBusSubscriber
     * classes on the game bus (listed here, as nothing scans the classpath) and fires client setup
     * (on a client) and payload registration. A client host and a server host in one JVM (as in
     * the tests) share that one instance, as a game's client and its integrated server do.
     */
    public static synchronized IEventBus loadMod(Path gameDir, Dist dist) {
        if (modBus != null) return modBus;
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = dist;
        modBus = new EventBus();
        new ClientAudit(modBus);
        for (Class<?> subscriber : List.of(BlockBreakListener.class)) NeoForge.EVENT_BUS.register(subscriber);
        if (dist.isClient()) modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        return modBus;
    }

    /** Loads the mod, binds the port and returns once ServerStartingEvent has run. */
    public static Main start(Path gameDir, int port) throws IOException, InterruptedException {
        loadMod(gameDir, Dist.DEDICATED_SERVER);
        Main host = new Main(port);
        host.thread.start();
        host.started.await();
        if (!host.running) throw new IllegalStateException("the server failed to start");
        Thread acceptor = new Thread(host::accept, "Server connections");
        acceptor.setDaemon(true);
        acceptor.start();
        return host;
    }

    private Main(int port) throws IOException {
        Path world = FMLPaths.GAMEDIR.get().resolve("world");
        Files.createDirectories(world);
        server = new MinecraftServer(world);
        overworld = new ServerLevel(Level.OVERWORLD, block("minecraft:stone").defaultBlockState());
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Starting server on 127.0.0.1:" + socket.getLocalPort()
                + ", game directory " + FMLPaths.GAMEDIR.get());
    }

    public int port() { return socket.getLocalPort(); }

    public MinecraftServer server() { return server; }

    /** Queues a console line for the server thread. */
    public void console(String line) { server.execute(() -> runConsole(line.trim())); }

    /** Types "stop" and waits until the server has shut down. */
    public void stop() throws InterruptedException {
        console("stop");
        thread.join();
    }

    /** The block with this id, registered on first use: ores carry c:ores, and all but air occlude. */
    public static synchronized Block block(String id) {
        ResourceLocation rl = ResourceLocation.parse(id.toLowerCase(Locale.ROOT));
        Block known = BuiltInRegistries.BLOCK.get(rl);
        if (known != null) return known;
        String path = rl.getPath();
        boolean ore = path.endsWith("_ore") || rl.toString().equals("minecraft:ancient_debris");
        String name = Arrays.stream(path.split("_"))
                .map(w -> w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
        return BuiltInRegistries.BLOCK.register(rl,
                new Block(name, ore ? Set.of(Tags.Blocks.ORES) : Set.of(), !path.endsWith("air")));
    }

    private void run() {
        try {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            System.out.println("Done! Type \"stop\" to shut down.");
        } catch (RuntimeException e) {
            e.printStackTrace();
            running = false;
        } finally {
            started.countDown();
        }
        long next = System.nanoTime();
        while (running) {
            try {
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            } catch (RuntimeException e) {
                System.err.println("Server tick failed: " + e);
                e.printStackTrace();
            }
            next += TICK_NANOS;
            // Between ticks the queued tasks run, as the game does while it waits for the next tick.
            do {
                server.runAllTasks();
                LockSupport.parkNanos(Math.min(2_000_000L, Math.max(0L, next - System.nanoTime())));
            } while (running && System.nanoTime() < next);
            // A server that fell far behind skips ticks rather than racing to catch up.
            if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime();
        }
        shutdown();
    }

    private void shutdown() {
        System.out.println("Stopping server");
        try {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.connection.disconnect(Component.literal("Server closed"));
            leave(p);
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void runConsole(String line) {
        String[] w = (line.startsWith("/") ? line.substring(1) : line).split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "stop" -> running = false;
            case "op" -> {
                ServerPlayer p = w.length == 2 ? server.getPlayerList().getPlayerByName(w[1]) : null;
                if (p == null) {
                    System.out.println(w.length == 2 ? "No online player named " + w[1] : "Usage: op <name>");
                    return;
                }
                p.setPermissionLevel(4);
                System.out.println("Made " + p.getScoreboardName() + " a server operator");
            }
            case "break" -> breakBlock(w);
            default -> server.getCommands().performPrefixedCommand(CommandSourceStack.console(server), line);
        }
    }

    /** The block is put in place, its BreakEvent fired (before removal, as in the game), then it becomes air. */
    private void breakBlock(String[] w) {
        ServerPlayer p = w.length == 6 ? server.getPlayerList().getPlayerByName(w[1]) : null;
        if (p == null) {
            System.out.println(w.length == 6 ? "No online player named " + w[1]
                    : "Usage: break <player> <blockId> <x> <y> <z>");
            return;
        }
        BlockPos pos;
        try {
            pos = new BlockPos(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
        } catch (NumberFormatException e) {
            System.out.println("Usage: break <player> <blockId> <x> <y> <z>");
            return;
        }
        BlockState state = block(w[2]).defaultBlockState();
        ServerLevel level = p.serverLevel();
        level.setBlock(pos, state, 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, p));
        level.setBlock(pos, block("minecraft:air").defaultBlockState(), 3);
        System.out.println(p.getScoreboardName() + " broke " + state.getBlock().getName().getString()
                + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    private void accept() {
        while (running) {
            Socket s;
            try {
                s = socket.accept();
            } catch (IOException e) {
                return;
            }
            Thread.ofVirtual().name("Connection " + s.getPort()).start(() -> serve(s));
        }
    }

    /** Reads one client's frames: a login first, then payloads and commands, until it closes. */
    private void serve(Socket s) {
        LoopbackConnection link;
        try {
            link = new LoopbackConnection(s);
        } catch (IOException e) {
            return;
        }
        ServerPlayer[] player = new ServerPlayer[1];
        link.readLoop((kind, buf) -> {
            if (player[0] == null) {
                if (kind != LoopbackConnection.LOGIN) throw new DecoderException("expected a login");
                player[0] = login(link, LoopbackConnection.readText(buf));
                return;
            }
            ServerPlayer p = player[0];
            switch (kind) {
                case LoopbackConnection.PAYLOAD -> LoopbackConnection.receivePayload(buf, true, p, server::execute);
                case LoopbackConnection.COMMAND -> {
                    String command = LoopbackConnection.readText(buf);
                    server.execute(() -> {
                        System.out.println(p.getScoreboardName() + " issued server command: /" + command);
                        server.getCommands().performPrefixedCommand(CommandSourceStack.of(p), command);
                    });
                }
                default -> throw new DecoderException("unexpected frame " + kind);
            }
        });
        if (player[0] != null) {
            ServerPlayer p = player[0];
            server.execute(() -> leave(p));
        }
    }

    /**
     * Creates the player at once, so payloads that follow the login have their sender; joining the
     * list and PlayerLoggedInEvent run on the server thread, before anything the client sends next.
     */
    private ServerPlayer login(LoopbackConnection link, String name) {
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (server.getPlayerList().getBans().isBanned(profile)) {
            UserBanListEntry ban = server.getPlayerList().getBans().get(profile);
            link.sendText(LoopbackConnection.DISCONNECT, "You are banned from this server.\nReason: " + ban.getReason());
            link.close();
            System.out.println(name + " was refused: banned");
            return null;
        }
        ServerPlayer p = new HostPlayer(server, overworld, profile, new PlayerConnection(link, name));
        server.execute(() -> {
            server.getProfileCache().add(profile);
            server.getPlayerList().getPlayers().add(p);
            System.out.println(name + " joined the game");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        });
        return p;
    }

    private void leave(ServerPlayer p) {
        if (p.hasDisconnected()) return;
        p.markDisconnected();
        try {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        } finally {
            server.getPlayerList().getPlayers().remove(p);
            System.out.println(p.getScoreboardName() + " left the game");
        }
    }

    /** A player whose system messages travel to its client as chat lines. */
    private static final class HostPlayer extends ServerPlayer {
        HostPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, PlayerConnection connection) {
            super(server, level, profile, connection);
        }

        @Override
        public void sendSystemMessage(Component message) {
            super.sendSystemMessage(message);
            ((PlayerConnection) connection).link.sendChat(message);
        }
    }

    /** A player's connection: payloads are encoded onto the socket; disconnect sends the reason and closes. */
    private static final class PlayerConnection extends ServerGamePacketListenerImpl {
        final LoopbackConnection link;
        private final String name;

        PlayerConnection(LoopbackConnection link, String name) {
            this.link = link;
            this.name = name;
        }

        @Override
        public SocketAddress getRemoteAddress() { return link.remoteAddress(); }

        @Override
        public void send(CustomPacketPayload payload) { link.sendPayload(payload); }

        @Override
        public void disconnect(Component reason) {
            super.disconnect(reason);
            if (!link.isOpen()) return;
            System.out.println(name + " lost connection: " + reason.getString());
            link.sendText(LoopbackConnection.DISCONNECT, reason.getString());
            link.close();
        }
    }
}
