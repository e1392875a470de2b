/*
 * Test helper: a throw-away game directory with the mod's config registered, and a server stand-in
 * with players whose connections record what they were sent. Each test class runs in its own JVM.
 */
package com.cysalin.clientaudit;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.FMLPaths;

import java.util.Set;

public final class TestGame {
    private static Path dir;
    private static boolean configured;
    private static ClientAudit mod;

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
        return new MinecraftServer(init().resolve("world"));
    }

    /** A player in the overworld (unset blocks are stone) who is on the server's player list. */
    public static ServerPlayer join(MinecraftServer server, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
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
}
