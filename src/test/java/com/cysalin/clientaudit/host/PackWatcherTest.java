/*
 * The pack watcher, through the host programs: a resource pack dropped into resourcepacks/
 * while the client is connected is rescanned and reported, and the server's session cache then
 * holds it, marked active because options.txt selects it.
 */
package com.cysalin.clientaudit.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.server.PlayerSessionCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

class PackWatcherTest {

    private static void pack(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":34,\"description\":\"test\"}}".getBytes(UTF_8));
        }
    }

    private static boolean holds(UUID uuid, String name) {
        return PlayerSessionCache.getEntries(uuid).stream()
                .anyMatch(f -> f.isPack() && f.id().equals("file/" + name));
    }

    @Test
    void packAddedWhileConnectedIsReported() throws Exception {
        Path dir = Files.createTempDirectory("host");
        pack(dir.resolve("resourcepacks/Base.zip"));
        Files.writeString(dir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/Later.zip\"]\n");
        Main server = HostProgramsTest.serverWithMods(dir);
        var client = net.minecraft.client.main.Main.start("Carol", dir, server.port());
        UUID carol = TestGame.offlineUuid("Carol");

        TestGame.await(() -> holds(carol, "Base.zip")); // Carol's login report
        assertTrue(!holds(carol, "Later.zip"), "Later.zip is not there yet");

        // The watcher checks every 100 ticks (5 s) and debounces 40 ticks (2 s) before rescanning.
        pack(dir.resolve("resourcepacks/Later.zip"));
        TestGame.await(() -> holds(carol, "Later.zip")); // the rescan report

        FileFingerprint later = PlayerSessionCache.getEntries(carol).stream()
                .filter(f -> f.id().equals("file/Later.zip")).findFirst().orElseThrow();
        assertTrue(later.active(), "options.txt selects file/Later.zip");
        assertTrue(later.sha256().length() == 64, later.describe());
        assertTrue(holds(carol, "Base.zip"), "the earlier pack is still reported");
        assertTrue(PlayerSessionCache.getPacks(carol).stream().anyMatch(s -> s.startsWith("Later.zip")),
                PlayerSessionCache.getPacks(carol).toString());

        server.stop();
        assertTrue(client.awaitClosed(5_000));
    }
}
