/*
 * What the build checks on its own: payloads survive their codecs, the config file is
 * written and read back, the in-game whitelist steers detection through the command tree, report
 * entries are validated, and the CurseForge fingerprint skips whitespace bytes.
 */
package com.cysalin.clientaudit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.antixray.SpectateCommand;
import com.cysalin.clientaudit.detect.DetectionEngine;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.network.ChallengePayload;
import com.cysalin.clientaudit.scan.CurseForgeFingerprint;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.server.PayloadValidator;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * Five independent checks that share two helpers. `mod` builds a report entry whose name fields
 * all hold one string. `roundTrip` pushes a value through a codec and back on one buffer. The
 * config and whitelist tests depend on `TestGame.init()` having created the temporary game
 * directory and registered the config, which happens once per JVM, so both tests see the same
 * config file and the same whitelist. The codec, validator and fingerprint tests touch no game
 * state.
 */
class BuildJobsTest {

    /**
     * 64 hex characters, the length of a SHA-256 hex digest, so it passes wherever a well-formed
     * hash is expected.
     */
    private static final String SHA = "ab".repeat(32);

    private static FileFingerprint mod(String name, String sha256) {
        // Every name field gets the same string, so whichever field detection or the whitelist
        // reads, it sees that name; the second hash is 40 hex characters.
        return new FileFingerprint("mod", name, name, name, 10, sha256, "cd".repeat(20), 42, -1, true);
    }

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        // Decoding reads from the same buffer whose reader index is still at zero, so it sees
        // exactly the bytes encode wrote; the result is compared with equals, field by field.
        return codec.decode(buf);
    }

    @Test
    void payloadsSurviveTheirCodecsAndOverLongFieldsAreRefused() {
        AuditPayload full = AuditPayload.report(7L, 3L, SHA, SHA, List.of(mod("a.jar", SHA)));
        assertEquals(full, roundTrip(AuditPayload.STREAM_CODEC, full));
        // The hash-only variant carries no file list, so this covers the codec's branch without
        // entries.
        AuditPayload hashOnly = AuditPayload.unchanged(8L, 4L, SHA, SHA, "");
        assertEquals(hashOnly, roundTrip(AuditPayload.STREAM_CODEC, hashOnly));
        // The salt is added after construction, so the round trip also checks that this extra
        // field is encoded.
        ChallengePayload slice = ChallengePayload.fileSlice(9L, SHA, 100, 64, 5000).withTokenSalt("salt");
        assertEquals(slice, roundTrip(ChallengePayload.STREAM_CODEC, slice));

        // A snapshot id is at most 64 characters; a forged 65-character one must not decode.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // Writes the leading fields the codec reads, then a 65-character string; the write limit
        // of 100 lets the forged value be written at all, so only the decoder's own limit can
        // reject it.
        buf.writeLong(1L).writeVarLong(1L).writeUtf("a".repeat(65), 100);
        assertThrows(DecoderException.class, () -> AuditPayload.STREAM_CODEC.decode(buf));
    }

    @Test
    void configIsWrittenWithDefaultsAndReadsChangesBack() throws Exception {
        // `init()` has already written the file with its defaults, so it exists before anything is
        // read.
        Path file = TestGame.init().resolve("config/xshield-server.toml");
        assertTrue(Files.readString(file).contains("minSeconds"));
        assertTrue(AntiXrayConfig.isEnabled());
        // Only the first `enabled = true` is changed; the test relies on that line being the key
        // that `isEnabled` reads.
        Files.writeString(file, Files.readString(file).replaceFirst("enabled = true", "enabled = false"));
        // The edit is only picked up after the spec reloads the file; without this, `isEnabled`
        // would still return the earlier value.
        AntiXrayConfig.SPEC.load(file);
        assertFalse(AntiXrayConfig.isEnabled());
    }

    @Test
    void modWhitelistCommandsChangeWhatDetectionSkips() {
        TestGame.init();
        MinecraftServer server = TestGame.server();
        // Registers the command tree that holds `clientaudit modwhitelist`, so the commands below
        // can be parsed.
        SpectateCommand.register(server.getCommands().getDispatcher());
        ServerPlayer op = TestGame.join(server, "Admin");
        // Level 4 lets the source pass any permission requirement the whitelist commands have.
        op.setPermissionLevel(4);
        CommandSourceStack source = CommandSourceStack.of(op);
        List<FileFingerprint> report = List.of(mod("My Xray Pack.zip", SHA));
        // Baseline: with an empty whitelist, a file whose name contains "Xray" produces a
        // detection.
        assertFalse(DetectionEngine.evaluate(report).isEmpty());

        // A result of 1 means the command succeeded; this call has a leading slash and the next
        // ones do not, so both forms are covered.
        assertEquals(1, server.getCommands().performPrefixedCommand(source,
                "/clientaudit modwhitelist add My Xray Pack.zip"));
        assertTrue(DetectionEngine.evaluate(report).isEmpty());
        assertEquals(1, server.getCommands().performPrefixedCommand(source, "clientaudit modwhitelist list"));
        // The list shows the name in lower case, which is why the removal below can use lower case
        // and still match.
        assertTrue(op.received.stream().anyMatch(c -> c.getString().contains("my xray pack.zip")));

        assertEquals(1, server.getCommands().performPrefixedCommand(source,
                "clientaudit modwhitelist remove my xray pack.zip"));
        // After removal, detection flags the same report again, so the whitelist change takes
        // effect at once.
        assertFalse(DetectionEngine.evaluate(report).isEmpty());
    }

    @Test
    void validatorDropsImplausibleEntriesAndKeepsTheRest() {
        FileFingerprint good = mod("good.jar", SHA);
        // "xyz" is neither 64 characters nor hex, so the hash check alone drops this entry.
        FileFingerprint badHash = mod("bad.jar", "xyz");
        // Unlike the entries from `mod`, this one has 12 in the field where `mod` puts -1; it must
        // be dropped while `good` survives.
        FileFingerprint badScore = new FileFingerprint("pack", "p.zip", "p", "file/p.zip", 1, SHA, "", 0, 12, true);
        PayloadValidator.Result r = PayloadValidator.validate(List.of(good, badHash, badScore));
        assertEquals(List.of(good), r.entries());
        // The flag shows the caller that entries were removed, even though the result is not
        // empty.
        assertTrue(r.anythingDropped());
    }

    @Test
    void curseForgeFingerprintIgnoresWhitespace() {
        byte[] plain = "abcdef".getBytes(StandardCharsets.US_ASCII);
        // Adds space, tab, CR and LF; once these are removed, both arrays reduce to the same six
        // bytes.
        byte[] spaced = "a b\tc\r\nd e f".getBytes(StandardCharsets.US_ASCII);
        assertEquals(CurseForgeFingerprint.compute(plain), CurseForgeFingerprint.compute(spaced));
        // The fingerprint is checked to be non-negative, whatever its numeric type.
        assertTrue(CurseForgeFingerprint.compute(plain) >= 0);
    }
}
