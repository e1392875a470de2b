/*
 * Produces content hashes and structural metadata for scanned files, going through ScanCache
 * whenever a file's path, last-modified millis and size match a stored entry. hash() and
 * structure() check the cache first and fall back to fresh computation. Callers store full hash
 * results and xray verdicts with cache(), while structure() stores its own analysis. Files up to
 * 192 MiB are read whole so all three hashes come from one buffer; larger files are streamed and
 * get 0 as their CurseForge fingerprint. hashDirectory gives folder packs a digest that does not
 * depend on where they live.
 */
package com.cysalin.clientaudit.scan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Stream;

/**
 * Computes the content fingerprints ({@link FileFingerprint}) that make file
 * comparison byte-exact rather than filename-only.
 *
 * <p>Uses a {@link ScanCache} keyed on (path, mtime, size): a file that hasn't
 * changed is not re-read.</p>
 */
public final class Fingerprinter {

    /** Files larger than this are hashed by streaming, skipping the CurseForge fingerprint. */
    private static final long MAX_IN_MEMORY_BYTES = 192L * 1024 * 1024;

    private Fingerprinter() {}

    /** SHA-256 + SHA-1 + CurseForge fingerprint for one file. */
    public record Hashes(String sha256, String sha1, long cfFingerprint) {}

    /**
     * Hash a file for fingerprinting, reusing the cache when the file is
     * unchanged since the last scan.
     */
    public static Hashes hash(Path file) throws IOException {
        // Size and mtime are read before the lookup, so a file edited since the last scan misses
        // the cache and is hashed again.
        long size = Files.size(file);
        long mtime = Files.getLastModifiedTime(file).toMillis();
        String cachedSha256 = ScanCache.cachedSha256(file, mtime, size);
        if (cachedSha256 != null) {
            // SHA-1 and the CurseForge value are fetched under the same key as the SHA-256 hit;
            // hash() never writes the cache itself, which is left to cache().
            return new Hashes(cachedSha256, ScanCache.cachedSha1(file, mtime, size),
                    ScanCache.cachedCf(file, mtime, size));
        }
        return computeHashes(file);
    }

    /**
     * Hash a file fresh: SHA-256 + SHA-1 plus the CurseForge fingerprint; files
     * above {@link #MAX_IN_MEMORY_BYTES} are streamed and get no CurseForge fingerprint.
     */
    public static Hashes computeHashes(Path file) throws IOException {
        long size = Files.size(file);
        // Above the limit the file is never held in memory, and 0 marks the CurseForge fingerprint
        // as not computed, matching FileFingerprint's convention.
        if (size > MAX_IN_MEMORY_BYTES) {
            // Each streamed digest is a separate full pass over the file.
            String sha256 = streamDigest(file, "SHA-256");
            String sha1 = streamDigest(file, "SHA-1");
            return new Hashes(sha256, sha1, 0L);
        }
        // A single read feeds the SHA-256, the SHA-1 and the CurseForge fingerprint.
        byte[] bytes = Files.readAllBytes(file);
        String sha256 = hex(digest("SHA-256", bytes));
        String sha1 = hex(digest("SHA-1", bytes));
        long cf = CurseForgeFingerprint.compute(bytes);
        return new Hashes(sha256, sha1, cf);
    }

    /**
     * Deterministic SHA-256 over a directory tree: relative path + file bytes of
     * every file, in sorted path order. Two identical pack folders produce the
     * same composite regardless of where they live or what they are called.
     */
    public static String hashDirectory(Path dir) throws IOException {
        MessageDigest md = newDigest("SHA-256");
        try (Stream<Path> walk = Files.walk(dir)) {
            // Sorting fixes the order whatever order the walk returns, which is what makes the
            // composite deterministic.
            walk.filter(Files::isRegularFile)
                    .sorted()
                    .forEach(p -> {
                        try {
                            // The relative path is hashed with forward slashes, so the digest is
                            // the same on Windows and elsewhere. Renaming the top folder does not
                            // change it; renaming a member does.
                            md.update(dir.relativize(p).toString()
                                    .replace('\\', '/').getBytes(StandardCharsets.UTF_8));
                            // Members above the in-memory limit are streamed in, so their bytes
                            // count as well.
                            if (Files.size(p) <= MAX_IN_MEMORY_BYTES) {
                                md.update(Files.readAllBytes(p));
                            } else try (InputStream in = Files.newInputStream(p)) {
                                in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), md));
                            }
                        } catch (IOException ignored) {
                            // unreadable member → contributes its path only
                        }
                    });
        }
        return hex(md.digest());
    }

    /**
     * Write a full fingerprint — content hashes, CurseForge fingerprint and
     * xray verdict — to the {@link ScanCache}, keyed on the file's current
     * size and mtime.
     */
    public static void cache(Path file, String sha256, String sha1, long cf, int xrayScore) {
        try {
            // The cache key is the file's size and mtime at the moment of this call.
            long size = Files.size(file);
            long mtime = Files.getLastModifiedTime(file).toMillis();
            // A null SHA-1 is stored as an empty string.
            ScanCache.put(file, mtime, size, sha256, sha1 == null ? "" : sha1, cf, xrayScore);
        } catch (IOException ignored) {
            // best effort
        }
    }

    /**
     * Structural metadata of a mod jar (see {@link ModAnalyzer}), served from the
     * scan cache when the file is unchanged.
     */
    public static ModAnalyzer.Result structure(Path file) {
        try {
            long size = Files.size(file);
            long mtime = Files.getLastModifiedTime(file).toMillis();
            String[] cached = ScanCache.cachedStructure(file, mtime, size);
            if (cached != null) {
                // A cached entry holds the structural id and the flag string. An empty flag string
                // becomes an empty list, because splitting "" would give one empty token.
                List<String> flags = cached[1].isEmpty() ? List.of() : List.of(cached[1].split(","));
                return new ModAnalyzer.Result(cached[0], flags);
            }
            ModAnalyzer.Result result = ModAnalyzer.analyze(file);
            // Only results that have a structural id are cached, so a jar that analyzes to empty
            // is analyzed again on every call.
            if (!result.structuralId().isEmpty()) {
                ScanCache.putStructure(file, mtime, size, result.structuralId(), result.flagString());
            }
            return result;
        } catch (IOException e) {
            // An unreadable file reports the empty result, the same as a jar with no signal.
            return ModAnalyzer.Result.empty();
        }
    }

    /**
     * The cached xray verdict for a file's current on-disk state, or
     * {@code -1} if it cannot be read.
     */
    public static int cachedXrayScore(Path file) {
        try {
            long size = Files.size(file);
            long mtime = Files.getLastModifiedTime(file).toMillis();
            // Returns whatever ScanCache holds for this exact path, mtime and size.
            return ScanCache.cachedXray(file, mtime, size);
        } catch (IOException e) {
            // -1 is FileFingerprint's value for no verdict.
            return -1;
        }
    }

    private static byte[] digest(String algo, byte[] data) {
        return newDigest(algo).digest(data);
    }

    private static String streamDigest(Path file, String algo) throws IOException {
        MessageDigest md = newDigest(algo);
        try (InputStream in = Files.newInputStream(file)) {
            // Reading in 64 KiB chunks keeps memory flat for a file of any size.
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) {
                md.update(buf, 0, read);
            }
        }
        return hex(md.digest());
    }

    private static MessageDigest newDigest(String algo) {
        try {
            return MessageDigest.getInstance(algo);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256 and SHA-1, so this path is not
            // expected for the algorithms used here.
            throw new IllegalStateException(algo + " unavailable", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Emits the high nibble then the low nibble in lowercase; masking after the shift
            // undoes sign extension, so byte 0xA3 becomes "a3" and 0x05 keeps its leading zero as
            // "05".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
