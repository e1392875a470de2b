/*
 * The kick setting for the x-ray heuristic: with actions.autoKickOnXray off, a report whose only
 * finding is an x-ray pack is flagged on the console, and the player stays connected.
 */
package com.cysalin.clientaudit.server;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.scan.FileFingerprint;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class XrayKickTest {

    @Test
    void xrayPackIsFlaggedButNotKickedWhenXrayKickIsOff() {
        TestGame.init();
        TestGame.captureOutput();
        AntiXrayConfig.AUTO_KICK_XRAY.set(false);
        ServerPlayer p = TestGame.join(TestGame.server(), "Dana");
        FileFingerprint pack = new FileFingerprint(FileFingerprint.KIND_PACK, "Clarity.zip",
                "Clarity", "file/Clarity.zip", 1234, "cd".repeat(32), "", 0, 9, true);
        TestGame.send(p, AuditPayload.report(0, 1, "", "", List.of(pack)));

        String out = TestGame.output();
        assertTrue(out.contains("FLAGGED Dana") && out.contains("Clarity.zip"), out);
        assertNull(p.connection.disconnectReason, "Dana was kicked");
    }
}
