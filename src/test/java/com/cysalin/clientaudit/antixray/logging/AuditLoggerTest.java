/*
 * Session log through the mod's own caller: a full report handled by ServerPayloadHandler leaves
 * the player's log in logs/X-Shield PlayerLogs/ with the player, the scanned file and its finding.
 */
package com.cysalin.clientaudit.antixray.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.scan.FileFingerprint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class AuditLoggerTest {

    @Test
    void fullReportLeavesSessionLog() throws Exception {
        Path game = TestGame.init();
        ServerPlayer p = TestGame.join(TestGame.server(), "Alex");
        String sha = "ab".repeat(32);
        FileFingerprint pack = new FileFingerprint(FileFingerprint.KIND_PACK, "xray-ultimate.zip",
                "xray-ultimate", "xray-ultimate", 1234, sha, "", 0, -1, true);
        TestGame.send(p, AuditPayload.report(0, 1, "", "", List.of(pack)));

        Path log = game.resolve("logs/X-Shield PlayerLogs/Alex_" + p.getUUID() + ".log");
        // The append runs on the worker pool.
        TestGame.await(() -> Files.exists(log));
        String text = Files.readString(log);
        assertTrue(text.contains("Alex (" + p.getUUID() + ")"), text);
        assertTrue(text.contains("pack | xray-ultimate.zip | " + sha), text);
        assertTrue(text.contains("name contains \"xray\""), text);
    }
}
