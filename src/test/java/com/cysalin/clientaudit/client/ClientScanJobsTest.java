/*
 * Client scan rules that a report and a slice answer rest on: a pack renamed between scans still
 * answers slices from its own file, and a vanilla mirrored model is no x-ray redirect.
 */
package com.cysalin.clientaudit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.scan.PackAnalyzer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ClientScanJobsTest {

    /**
     * Writes a minimal resource pack zip whose stone blockstate points at the given model, and
     * returns the file's bytes so the test can hash them.
     */
    private static byte[] pack(Path file, String stoneModel) throws Exception {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":15,\"description\":\"t\"}}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/minecraft/blockstates/stone.json"));
            zip.write(("{\"variants\":{\"\":{\"model\":\"" + stoneModel + "\"}}}").getBytes(StandardCharsets.UTF_8));
        }
        return Files.readAllBytes(file);
    }

    /**
     * Hex SHA-256 of the first length bytes, capped at the array size, so a length past the end
     * hashes the whole array.
     */
    private static String sha256(byte[] bytes, int length) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(bytes, 0, Math.min(length, bytes.length));
        return HexFormat.of().formatHex(md.digest());
    }

    @Test
    void renamedPackAnswersSlicesFromItsOwnFile() throws Exception {
        Path packs = Files.createDirectories(TestGame.init().resolve("resourcepacks"));
        byte[] x = pack(packs.resolve("A.zip"), "minecraft:block/stone");
        byte[] y = pack(packs.resolve("B.zip"), "minecraft:block/granite");
        // Both packs are scanned once under their first names before the swap.
        ClientScanner.refreshAndWait(false, 30_000L);

        // Swap the two names, then let the pack watcher's kind of rescan run.
        Files.move(packs.resolve("A.zip"), packs.resolve("T.zip"));
        // After the three moves, A.zip holds y's bytes and B.zip holds x's. A lookup that went by
        // file name would now read the wrong pack.
        Files.move(packs.resolve("B.zip"), packs.resolve("A.zip"));
        Files.move(packs.resolve("T.zip"), packs.resolve("B.zip"));
        // The rescan waits up to 30 s, like the first scan.
        ClientScanner.refreshAndWait(true, 30_000L);

        // The slice is asked for by x's content hash, so it must be read from B.zip. If the pack
        // is smaller than 4096 bytes, both hashes cover the whole file.
        String shaX = sha256(x, x.length);
        assertEquals(sha256(x, 4096), ClientScanner.readSlice(shaX, 0, 4096));
    }

    @Test
    void vanillaMirroredModelIsNoRedirect() throws Exception {
        Path dir = Files.createDirectories(TestGame.init().resolve("packs"));
        pack(dir.resolve("mirror.zip"), "minecraft:block/stone_mirrored");
        pack(dir.resolve("air.zip"), "custom:xray/air");
        // analyze must return 0 for the vanilla mirrored stone model and 1 for the custom air
        // model.
        assertEquals(0, PackAnalyzer.analyze(dir.resolve("mirror.zip")));
        assertEquals(1, PackAnalyzer.analyze(dir.resolve("air.zip")));
    }
}
