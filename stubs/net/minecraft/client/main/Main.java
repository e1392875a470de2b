/*
 * Host program standing in for the Minecraft client (the game's client entry point). Arguments:
 * player name (default "Player"), game directory (default ".", holding mods/, resourcepacks/,
 * shaderpacks/, config/ and options.txt) and the server's port (default 25565). It loads the mod
 * as a client distribution, selects the resource packs named in options.txt, connects on loopback
 * (LoopbackConnection), fires ClientPlayerNetworkEvent.LoggingIn and runs a client thread that
 * runs the tasks queued by Minecraft.execute and fires ClientTickEvent.Post twenty times a second.
 * It prints every chat line and the disconnect reason it receives, and exits on disconnect.
 * Standard input: "/command" runs on the server as this player; "quit" leaves.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.netty.handler.codec.DecoderException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.LoopbackConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Main {
    private final Minecraft mc = Minecraft.getInstance();
    private final LoopbackConnection link;
    private final AtomicBoolean left = new AtomicBoolean();
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile boolean gotReason;

    public static void main(String[] args) throws Exception {
        Main client = start(args.length > 0 ? args[0] : "Player", Path.of(args.length > 1 ? args[1] : "."),
                args.length > 2 ? Integer.parseInt(args[2]) : 25565);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) client.input(line);
            } catch (IOException ignored) {
            }
        }, "Client input");
        input.setDaemon(true);
        input.start();
        client.closed.await();
        System.exit(0);
    }

    /** Loads the mod, connects and logs in; returns at once, with the client thread running. */
    public static Main start(String name, Path gameDir, int port) throws IOException {
        net.minecraft.server.Main.loadMod(gameDir, Dist.CLIENT);
        Minecraft mc = Minecraft.getInstance();
        mc.getResourcePackRepository().setSelected(selectedPacks(FMLPaths.GAMEDIR.get().resolve("options.txt")));
        Main client = new Main(new LoopbackConnection(new Socket(InetAddress.getLoopbackAddress(), port)));
        client.link.sendText(LoopbackConnection.LOGIN, name);
        mc.player = new LocalPlayer();
        mc.setConnection(new ClientPacketListener() {
            @Override
            public void send(CustomPacketPayload payload) { client.link.sendPayload(payload); }
        });
        // The first task on the client thread, as the game fires it there once the login is done.
        mc.execute(() -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn()));
        Thread reader = new Thread(client::read, "Client network");
        reader.setDaemon(true);
        reader.start();
        new Thread(client::tick, "Client thread").start();
        System.out.println("Connecting to 127.0.0.1:" + port + " as " + name);
        return client;
    }

    private Main(LoopbackConnection link) { this.link = link; }

    /** A typed line: "/command" goes to the server, "quit" leaves. */
    public void input(String line) {
        line = line.trim();
        if (line.equals("quit")) mc.execute(this::leave);
        else if (line.startsWith("/")) link.sendText(LoopbackConnection.COMMAND, line.substring(1));
        else if (!line.isEmpty()) System.out.println("Type /<command> to run a command, or quit to leave.");
    }

    /** Waits until this client has left; true if it did within the time. */
    public boolean awaitClosed(long millis) throws InterruptedException {
        return closed.await(millis, TimeUnit.MILLISECONDS);
    }

    /** The ids of options.txt's resourcePacks line, e.g. resourcePacks:["vanilla","file/A.zip"]. */
    static List<String> selectedPacks(Path options) {
        List<String> ids = new ArrayList<>();
        if (!Files.exists(options)) return ids;
        try {
            for (String line : Files.readAllLines(options)) {
                if (!line.startsWith("resourcePacks:")) continue;
                for (JsonElement e : JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()) {
                    ids.add(e.getAsString());
                }
            }
        } catch (Exception e) {
            System.err.println("Could not read " + options + ": " + e);
        }
        return ids;
    }

    private void read() {
        link.readLoop((kind, buf) -> {
            switch (kind) {
                case LoopbackConnection.PAYLOAD -> LoopbackConnection.receivePayload(buf, false, null, mc::execute);
                case LoopbackConnection.CHAT ->
                        System.out.println(LoopbackConnection.render(LoopbackConnection.readComponent(buf)));
                case LoopbackConnection.DISCONNECT -> {
                    gotReason = true;
                    System.out.println("Disconnected: " + LoopbackConnection.readText(buf));
                }
                default -> throw new DecoderException("unexpected frame " + kind);
            }
        });
        if (!gotReason && !left.get()) System.out.println("Disconnected: connection lost");
        mc.execute(this::leave);
    }

    /** On the client thread, once: LoggingOut fires while still connected, then the connection closes. */
    private void leave() {
        if (!left.compareAndSet(false, true)) return;
        try {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        } finally {
            mc.setConnection(null);
            mc.player = null;
            link.close();
            closed.countDown();
        }
    }

    private void tick() {
        long next = System.nanoTime();
        while (closed.getCount() > 0) {
            mc.runAllTasks();
            if (closed.getCount() == 0) break;
            try {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            } catch (RuntimeException e) {
                System.err.println("Client tick failed: " + e);
            }
            next += 50_000_000L;
            LockSupport.parkNanos(Math.max(0L, next - System.nanoTime()));
            if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
        }
    }
}
