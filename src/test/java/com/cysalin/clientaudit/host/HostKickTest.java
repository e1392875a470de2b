/*
 * A client whose mods folder holds a jar listed in config/xshield/hash_blacklist.txt joins the host
 * server and is disconnected with the kick message, which the client prints before it exits. He
 * starts again at once, within the report rate limit, and his new login report is judged again.
 */
package com.cysalin.clientaudit.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

class HostKickTest {

    @Test
    void blacklistedModIsKicked() throws Exception {
        Path dir = Files.createTempDirectory("host");
        Path bad = HostProgramsTest.jar(dir.resolve("mods/xray.jar"), "xray");
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(bad)));
        Files.createDirectories(dir.resolve("config/xshield"));
        Files.writeString(dir.resolve("config/xshield/hash_blacklist.txt"), sha + " ; Xray Ultimate\n");

        Main server = HostProgramsTest.serverWithMods(dir);
        var client = net.minecraft.client.main.Main.start("Bob", dir, server.port());

        assertTrue(client.awaitClosed(20_000), "Bob was not disconnected: " + TestGame.output());
        String out = TestGame.output();
        assertTrue(out.contains("Disconnected: You have been kicked by an administrator."), out);
        assertTrue(out.contains("blacklisted: Xray Ultimate"), out);
        TestGame.await(() -> server.server().getPlayerList().getPlayers().isEmpty()); // Bob leaves the list

        var again = net.minecraft.client.main.Main.start("Bob", dir, server.port());
        assertTrue(again.awaitClosed(20_000), "Bob's second report was not judged: " + TestGame.output());
        assertEquals(2, TestGame.output().split("FLAGGED Bob", -1).length - 1, TestGame.output());
        server.stop();
    }
}
