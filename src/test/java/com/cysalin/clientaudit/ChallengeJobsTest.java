/*
 * Challenges and server login, as the mod joins them: ticks posted on the game bus send
 * challenges, replies go through ServerPayloadHandler, and a login event meets the temp bans.
 */
package com.cysalin.clientaudit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.network.ChallengePayload;
import com.cysalin.clientaudit.server.ChallengeManager;
import com.cysalin.clientaudit.server.SliceConsensus;
import com.cysalin.clientaudit.server.TempBanManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChallengeJobsTest {

    /**
     * Three distinct 64-character snapshot ids, so an assertion can tell which reply the server
     * kept.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64);

    @BeforeAll
    static void setUp() {
        // Must run before any `init()` in this JVM, or `TestGame.mod()` throws.
        TestGame.mod();
        AntiXrayConfig.HEARTBEAT_MIN_SECONDS.set(30);
        // With min and max both 30 s, challenges come every 600 ticks, well inside the 800-tick
        // bound of `nextChallenge`.
        AntiXrayConfig.HEARTBEAT_MAX_SECONDS.set(30);
        AntiXrayConfig.ALT_CLIENT_TOKEN.set(true);
        AntiXrayConfig.MINING_ENABLED.set(false);
    }

    private static void reply(ServerPlayer p, long nonce, long generation, String snapshot) {
        // The answer carries no file list, so only the nonce, generation and snapshot take part in
        // the checks.
        TestGame.send(p, new AuditPayload(nonce, generation, snapshot, "", "", 0, true, List.of()));
    }

    private static void tick(MinecraftServer server, int ticks) {
        // Each post reaches the listeners that `TestGame.mod()` put on the game bus, which is what
        // makes the mod send challenges and enforce timeouts.
        for (int i = 0; i < ticks; i++) NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** Ticks until the player is sent a challenge (30 s apart at most, as configured). */
    private static ChallengePayload nextChallenge(MinecraftServer server, ServerPlayer p) {
        int before = p.connection.sent.size();
        // 40 × 20 = 800 ticks, or 40 s at 20 ticks per second, beyond the 30 s interval; the loop
        // stops on the first tick that adds a packet.
        for (int i = 0; i < 40 * 20 && p.connection.sent.size() == before; i++) tick(server, 1);
        // Requiring exactly one more packet also fails the test if a single tick sent two.
        assertEquals(before + 1, p.connection.sent.size(), "one challenge sent");
        return (ChallengePayload) p.connection.sent.get(before);
    }

    @Test
    void challengeCarriesSaltAndNonceAndOnlyItsNonceIsAccepted() {
        MinecraftServer server = TestGame.server();
        ServerPlayer p = TestGame.join(server, "Alice");
        // Nonce 0 before any challenge has been sent records snapshot A as the known one; the
        // assertion after the forged reply depends on this.
        reply(p, 0L, 1, A);
        ChallengePayload c = nextChallenge(server, p);
        // A nonce of 0 would be indistinguishable from the unprompted first reply.
        assertNotEquals(0L, c.nonce());
        assertTrue(c.asksForClientToken(), "salted while altdetection.clientToken is on");

        // The nonce is off by one, so the server must keep A even though the generation is higher.
        reply(p, c.nonce() + 1, 2, B); // forged
        assertEquals(A, ChallengeManager.knownSnapshot(p.getUUID()));
        reply(p, c.nonce(), 2, C);
        assertEquals(C, ChallengeManager.knownSnapshot(p.getUUID()));
        // The nonce was used up by the previous reply, so a repeat with an even higher generation
        // is ignored.
        reply(p, c.nonce(), 3, B); // replayed: already consumed
        assertEquals(C, ChallengeManager.knownSnapshot(p.getUUID()));

        // Runs 2 s past the timeout; the challenge was answered, so no disconnect may have been
        // set.
        tick(server, (AntiXrayConfig.getHeartbeatTimeoutSeconds() + 2) * 20);
        assertNull(p.connection.disconnectReason, "answered in time");
    }

    @Test
    void staleAnswersToFreshScansReachTheHeartbeatWarning() {
        // A flag after two stale answers; the loop below counts exactly two.
        AntiXrayConfig.STALE_ANSWERS_BEFORE_FLAG.set(2);
        MinecraftServer server = TestGame.server();
        ServerPlayer p = TestGame.join(server, "Bob");
        reply(p, 0L, 1, A);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The warning is only visible on standard output, so it is redirected here and restored in
        // `finally` even if an assertion fails.
        System.setOut(new PrintStream(seen, true));
        try {
            for (int stale = 0; stale < 2; ) {
                ChallengePayload c = nextChallenge(server, p);
                // Only challenges that demand a fresh scan count toward the limit; the others are
                // still answered so the player is never kicked for a timeout.
                if (c.requiresFreshScan()) stale++;
                // Checked before each reply, so the warning must not appear until the second stale
                // answer has been sent.
                assertFalse(seen.toString().contains("[HEARTBEAT]"), "not before the limit");
                // The same generation and snapshot as the first reply, so the server sees no new
                // scan.
                reply(p, c.nonce(), 1, A); // the scan the server already has
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().contains("[HEARTBEAT] - — repeatedly answered rescan challenges"), seen.toString());
    }

    @Test
    void unansweredChallengeDisconnects() {
        MinecraftServer server = TestGame.server();
        ServerPlayer p = TestGame.join(server, "Carol");
        nextChallenge(server, p);
        // One second past the timeout with no reply; the reason must equal the configured kick
        // message exactly.
        tick(server, (AntiXrayConfig.getHeartbeatTimeoutSeconds() + 1) * 20);
        assertEquals(AntiXrayConfig.getTimeoutKickMessage(), p.connection.disconnectReason.getString());
    }

    @Test
    void timedBannedPlayerIsRefusedAtLogin() throws Exception {
        // A cut-off bans file at server start is kept aside, not overwritten by the next ban.
        Path bans = FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("bans.json");
        // Truncated JSON: an object with one UUID key whose value is never closed, so it cannot be
        // parsed.
        String cut = "{\"" + UUID.randomUUID() + "\": {\"name\": \"Eve\"";
        Files.createDirectories(bans.getParent());
        Files.writeString(bans, cut);
        // Loads the broken file at startup; the later ban must write a new file without destroying
        // this content.
        TempBanManager.load();
        // The login check below expects a timed ban.
        AntiXrayConfig.BAN_MODE.set("TIMED");
        ServerPlayer p = TestGame.join(TestGame.server(), "Dave");
        TempBanManager.ban(p.getUUID(), "Dave", List.of("[MOD] cheat.jar — blacklisted"), Set.of());
        // The login event alone triggers the check; the screen must match the one built from the
        // stored ban with an empty extra list.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(TempBanManager.buildScreen(TempBanManager.get(p.getUUID()), List.of()),
                p.connection.disconnectReason.getString());
        assertTrue(p.connection.disconnectReason.getString().contains("You can rejoin in"));
        // The unparseable content is kept byte for byte beside the new bans file.
        assertEquals(cut, Files.readString(bans.resolveSibling("bans.json.broken")));
    }

    @Test
    void oneClientRepeatingItsSliceAnswerDoesNotConfirmIt() {
        String file = "ab".repeat(32);
        UUID first = UUID.randomUUID();
        assertEquals(SliceConsensus.Verdict.OK, SliceConsensus.record(first, file, 0, 4096, "11".repeat(32)));
        // A second identical report from the same client is still OK but does not count as
        // agreement.
        assertEquals(SliceConsensus.Verdict.OK, SliceConsensus.record(first, file, 0, 4096, "11".repeat(32)));
        // Nor once a rejoin has dropped its earlier reports, as logout does.
        SliceConsensus.clearPlayer(first);
        // Clearing the player's reports must not let the same UUID confirm its own earlier answer.
        assertEquals(SliceConsensus.Verdict.OK, SliceConsensus.record(first, file, 0, 4096, "11".repeat(32)));
        // No second client has reported this file, offset and length, so there are no
        // confirmations.
        assertEquals(0, SliceConsensus.confirmations(file, 0, 4096));
        // A second client disagreeing with an unconfirmed reference is disputed, not out of step;
        // once another client confirms the reference, its repeat is out of step.
        UUID second = UUID.randomUUID();
        // Only one client backs the reference so far, so a different answer counts as a dispute.
        assertEquals(SliceConsensus.Verdict.DISPUTED, SliceConsensus.record(second, file, 0, 4096, "22".repeat(32)));
        // A third client, with a fresh UUID, agrees with the reference and so confirms it.
        assertEquals(SliceConsensus.Verdict.OK, SliceConsensus.record(UUID.randomUUID(), file, 0, 4096, "11".repeat(32)));
        // The reference is now confirmed, so the same dissenting answer becomes a mismatch.
        assertEquals(SliceConsensus.Verdict.MISMATCH, SliceConsensus.record(second, file, 0, 4096, "22".repeat(32)));
    }
}
