/*
 * The two host programs joined in one JVM, where the server and the client share the one mod
 * instance (as a game's client and its integrated server do): a client with two mods joins and its
 * report lands in the session cache, a console command prints its feedback, an op's modlist answers
 * in the client's chat, and a break of a buried diamond ore counts as a hidden valuable. The helpers
 * here (mod jars, a server on them) also serve HostKickTest and PackWatcherTest.
 */
package com.cysalin.clientaudit.host;

import static com.cysalin.clientaudit.TestGame.await;
import static com.cysalin.clientaudit.TestGame.output;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.antixray.mining.MiningTracker;
import com.cysalin.clientaudit.server.PlayerSessionCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.Main;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

class HostProgramsTest {
    /** A mod jar, with a neoforge.mods.toml naming modId when given. */
    static Path jar(Path file, String modId) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(modId == null ? "readme.txt" : "META-INF/neoforge.mods.toml"));
            zip.write((modId == null ? "no metadata" : "[[mods]]\nmodId=\"" + modId + "\"\n").getBytes(UTF_8));
        }
        return file;
    }

    /** A game directory holding the given mods, loaded as a client JVM, and a server started on it. */
    static Main serverWithMods(Path dir) throws Exception {
        // Both programs print to standard output, which the tests read.
        TestGame.captureOutput();
        Main.loadMod(dir, Dist.CLIENT);
        return Main.start(dir, 0);
    }

    @Test
    void clientJoinsAndOperatorCommandsAnswer() throws Exception {
        Path dir = Files.createTempDirectory("host");
        jar(dir.resolve("mods/sodium.jar"), "sodium");
        jar(dir.resolve("mods/minimap.jar"), null);
        Main server = serverWithMods(dir);
        var client = net.minecraft.client.main.Main.start("Alice", dir, server.port());
        UUID alice = TestGame.offlineUuid("Alice");

        await(() -> PlayerSessionCache.getMods(alice).size() == 2); // Alice's login report

        server.console("clientaudit stats");
        await(() -> output().contains("━━━ [X-SHIELD] Statistics"));

        server.console("op Alice");
        client.input("/clientaudit modlist Alice");
        await(() -> output().contains("ModList: Alice (2 mods)")); // in Alice's chat

        server.console("break Alice minecraft:diamond_ore 3 12 3");
        await(() -> MiningTracker.statsOf(alice).valuable() == 1);
        assertEquals(0, MiningTracker.statsOf(alice).exposed(), "the ore was buried in stone");

        server.stop();
        assertTrue(client.awaitClosed(5_000));
        assertTrue(output().contains("Disconnected: Server closed"));
    }
}
