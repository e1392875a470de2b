/*
 * Reputation lookups against the Modrinth/CurseForge stand-in, driven the way a server drives
 * them: a player's full report goes through ServerPayloadHandler, which starts the lookup and acts
 * on what it adds. Each file's bytes are "content of <name>", and the catalogue lists their hashes.
 */
package com.cysalin.clientaudit;

import static com.cysalin.clientaudit.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.detect.Detection;
import com.cysalin.clientaudit.detect.DetectionEngine;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.reputation.ReputationCache;
import com.cysalin.clientaudit.scan.CurseForgeFingerprint;
import com.cysalin.clientaudit.scan.FileFingerprint;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import services.ReputationStandIn;

/**
 * `start` writes a project catalogue into the game directory, starts a local HTTP API that serves
 * it, and points the mod's lookup URLs at it through system properties. It then creates the shared
 * server and an operator, whose received messages the alert checks read. `report` joins a player
 * and hands the server a full report whose hashes are computed from the same bytes the catalogue
 * was built from, so entries match by real digests. Lookups finish on other threads, so each test
 * waits with `await` on the reputation cache or the operator's messages. The static server,
 * operator and cache are shared by the tests here and reused by the rate-limit test.
 */
class ReputationLookupTest {

    /**
     * Static so that `ReputationRateLimitTest` can reuse `start` and `report` and then read these.
     */
    static MinecraftServer server;
    static ServerPlayer op;

    /** Starts the stand-in on a free port with the catalogue below and points the mod at it. */
    static void start(int requestsPerMinute) throws Exception {
        Path catalogue = TestGame.init().resolve("catalogue.json");
        // The file name given in the first project's file is what later shows up as the cached
        // entry's name. The second project lists both a SHA-1 and a CurseForge fingerprint, so its
        // file can be found by fingerprint.
        Files.writeString(catalogue, """
                {"projects": [
                  {"platform": "modrinth", "id": "MRlantrn", "slug": "lantern-lib", "title": "Lantern Lib",
                   "description": "Shared code for lantern mods", "files": [{"name": "Lantern Lib 2.0", "sha1": "%s"}]},
                  {"platform": "curseforge", "id": 238001, "slug": "cave-sounds", "title": "Cave Sounds",
                   "description": "Ambient sounds", "files": [{"sha1": "%s", "fingerprint": %d}]},
                  {"platform": "modrinth", "id": "MRxray01", "slug": "cave-vision", "title": "Cave X-Ray Vision",
                   "description": "See ores through stone", "files": [{"sha1": "%s"}]},
                  {"platform": "modrinth", "id": "MRbanned", "slug": "ore-compass", "title": "Ore Compass",
                   "description": "Points at ores", "files": [{"sha1": "%s"}]}
                ]}""".formatted(hash("SHA-1", "lanternlib"), hash("SHA-1", "cavesounds"),
                CurseForgeFingerprint.compute(bytes("cavesounds")), hash("SHA-1", "cavevision"),
                hash("SHA-1", "orecompass")));
        // Port 0 lets the OS choose a free port, and `apiUrl()` reports the one chosen; the last
        // argument is the per-minute request limit.
        ReputationStandIn standIn = new ReputationStandIn(0, catalogue, requestsPerMinute);
        System.setProperty("xshield.modrinthApi", standIn.apiUrl());
        // Both platforms use the same base URL, set before any report starts a lookup.
        System.setProperty("xshield.curseforgeApi", standIn.apiUrl());
        server = TestGame.server();
        op = TestGame.join(server, "Admin");
        // The alert tests search this player's received messages, so it is given operator level.
        op.setPermissionLevel(4);
    }

    @BeforeAll
    static void startWithCurseForgeKey() throws Exception {
        start(0);
        AntiXrayConfig.CURSEFORGE_ENABLED.set(true);
        // Set after `start`, but before any test sends a report, so the fingerprint lookup in the
        // second test can run.
        AntiXrayConfig.CURSEFORGE_API_KEY.set("test-key");
    }

    /**
     * All file content is derived from the name, so size, SHA-1, SHA-256 and fingerprint agree
     * with the catalogue for the same name.
     */
    static byte[] bytes(String name) { return ("content of " + name).getBytes(StandardCharsets.UTF_8); }

    static String hash(String algorithm, String name) throws Exception {
        // `HexFormat.of()` gives lower-case hex, the same form the catalogue was filled with.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes(name)));
    }

    /** A player joins and sends the full report of these mod files, as their client would. */
    static List<FileFingerprint> report(String player, String... names) throws Exception {
        ServerPlayer p = TestGame.join(server, player);
        FileFingerprint[] files = new FileFingerprint[names.length];
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            // Size, both digests and the fingerprint are all computed from the same bytes, so
            // every lookup path can match.
            files[i] = new FileFingerprint("mod", n + ".jar", n, n, bytes(n).length, hash("SHA-256", n),
                    hash("SHA-1", n), CurseForgeFingerprint.compute(bytes(n)), -1, true);
        }
        // Nonce 0 and generation 1 as an initial report; `TestGame.send` runs the server-thread
        // part immediately, and the lookup continues elsewhere.
        TestGame.send(p, AuditPayload.report(0L, 1L, "", "", Arrays.asList(files)));
        // The same entries are returned, so tests can key the cache by each file's SHA-256.
        return Arrays.asList(files);
    }

    static boolean opAlerted(String player, String text) {
        // The player name and the text must both appear in one message, not in separate ones.
        return op.received.stream().map(c -> c.getString()).anyMatch(s -> s.contains(player) && s.contains(text));
    }

    static boolean engineFinds(List<FileFingerprint> files, Detection.Source source) {
        // Detections are re-evaluated from the report, so this sees whatever the lookup has added
        // since.
        return DetectionEngine.evaluate(files).stream().anyMatch(d -> d.source() == source);
    }

    @Test
    void fileKnownToModrinthIsCachedWithItsProjectUrlAndAnUnknownOneAsUnknown() throws Exception {
        List<FileFingerprint> files = report("Alice", "lanternlib", "homemade");
        // Waits until the unknown file has an entry; the known file's entry is checked right after
        // this wait.
        await(() -> ReputationCache.get(files.get(1).sha256()) != null);
        // The project URL is built from the project id, not from the slug.
        assertEquals(new ReputationCache.Entry(true, "Lantern Lib 2.0", "https://modrinth.com/project/MRlantrn",
                "modrinth", "MRlantrn", false, ""), ReputationCache.get(files.get(0).sha256()));
        // A file that no catalogue project lists is cached as unknown rather than left without an
        // entry.
        assertEquals(ReputationCache.Entry.unknown(), ReputationCache.get(files.get(1).sha256()));
    }

    @Test
    void fileKnownOnlyToCurseForgeIsResolvedByFingerprint() throws Exception {
        List<FileFingerprint> files = report("Bob", "cavesounds");
        await(() -> ReputationCache.get(files.get(0).sha256()) != null);
        // The file's SHA-1 is in the catalogue, but this entry is only expected with the
        // CurseForge key set; the URL is built from the numeric project id.
        assertEquals(new ReputationCache.Entry(true, "Cave Sounds", "https://www.curseforge.com/projects/238001",
                "curseforge", "238001", false, ""), ReputationCache.get(files.get(0).sha256()));
    }

    @Test
    void projectTitledXRayIsScreenedAndItsFileFlaggedLate() throws Exception {
        List<FileFingerprint> files = report("Carol", "cavevision");
        // The file name "cavevision" holds no x-ray word, so this alert can only come from the
        // platform title.
        await(() -> opAlerted("Carol", "platform title: \"Cave X-Ray Vision\""));
        // The engine now reports the platform finding for the same list of files it saw earlier.
        assertTrue(engineFinds(files, Detection.Source.PLATFORM_SCREENING));
    }

    @Test
    void projectOnTheBlacklistGetsProjectBlacklist() throws Exception {
        // The blacklist holds a project id, while the alert shows the project title.
        AntiXrayConfig.PROJECT_BLACKLIST.set(List.of("MRbanned"));
        List<FileFingerprint> files = report("Dave", "orecompass");
        await(() -> opAlerted("Dave", "blacklisted project: Ore Compass"));
        assertTrue(engineFinds(files, Detection.Source.PROJECT_BLACKLIST));
    }
}
