/*
 * Test helper: a throw-away game directory with the mod's config registered, and a server stand-in
 * with players whose connections record what they were sent; a player's payloads are handled as
 * the server would, and await waits for work done on other threads. Each test class runs in its
 * own JVM.
 */
package com.cysalin.clientaudit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.server.ServerPayloadHandler;
import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import java.util.Set;

public final class TestGame {
    private static Path dir;
    private static boolean configured;
    private static ClientAudit mod;
    /** Every server made here, whose queued tasks await runs. */
    private static final List<MinecraftServer> SERVERS = new CopyOnWriteArrayList<>();
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private TestGame() {}

    /** Sets the game directory to a fresh temporary folder and registers the config, once per JVM. */
    public static synchronized Path init() {
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("xshield-test");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            FMLPaths.loadAbsolutePaths(dir);
        }
        if (!configured) {
            configured = true;
            AntiXrayConfig.register();
        }
        return dir;
    }

    /**
     * The mod as the loader constructs it, with its listeners on NeoForge.EVENT_BUS, once per JVM.
     * Its constructor registers the config, so a test class using it calls this before init().
     */
    public static synchronized ClientAudit mod() {
        if (mod == null) {
            if (configured) throw new IllegalStateException("mod() must come before init() in a JVM");
            configured = true;
            init();
            mod = new ClientAudit(new net.neoforged.bus.EventBus());
        }
        return mod;
    }

    public static MinecraftServer server() {
        MinecraftServer server = new MinecraftServer(init().resolve("world"));
        SERVERS.add(server);
        return server;
    }

    /** The id an offline-mode server gives the name, as the host server does. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }

    /** A player in the overworld (unset blocks are stone) who is on the server's player list. */
    public static ServerPlayer join(MinecraftServer server, String name) {
        UUID id = offlineUuid(name);
        Block stone = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("minecraft:stone"));
        if (stone == null) {
            stone = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("minecraft:stone"),
                    new Block("Stone", Set.of(), true));
        }
        ServerLevel level = new ServerLevel(Level.OVERWORLD, stone.defaultBlockState());
        ServerPlayer p = new ServerPlayer(server, level, new GameProfile(id, name), new ServerGamePacketListenerImpl());
        server.getPlayerList().getPlayers().add(p);
        return p;
    }

    /** The payload arrives from the player; the work it hands the server thread runs at once. */
    public static void send(ServerPlayer player, AuditPayload payload) {
        ServerPayloadHandler.handle(payload, new IPayloadContext() {
            public Player player() { return player; }
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }

    /** Standard output goes to a buffer that output() reads, and that a timed-out await shows. */
    public static void captureOutput() {
        System.setOut(new PrintStream(OUT, true, UTF_8));
    }

    public static String output() { return OUT.toString(UTF_8); }

    /** Runs the queued tasks of the servers made here until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; ; ) {
            SERVERS.forEach(MinecraftServer::runAllTasks);
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; captured output:\n" + output());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
