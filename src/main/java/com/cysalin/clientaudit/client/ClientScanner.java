/*
 * Builds the client's file snapshot: a FileFingerprint per mod jar, resource pack and, optionally,
 * shaderpack, a SHA-256 snapshotId over one sorted canonical line per entry, and a local map from
 * SHA-256 to path. refreshAndWait serialises scans under SCAN_LOCK, loads ScanCache first, and
 * saves it only after publishing the new state. buildReport turns whatever is currently published
 * into an AuditPayload, either a full inventory or a hash-only one, depending on
 * lastAckedSnapshot. readSlice hashes a byte range of a file, and it can only name the file by a
 * hash found in pathsBySha.
 */
package com.cysalin.clientaudit.client;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.scan.Fingerprinter;
import com.cysalin.clientaudit.scan.ModAnalyzer;
import com.cysalin.clientaudit.scan.PackAnalyzer;
import com.cysalin.clientaudit.scan.ScanCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Client-side file scanner. Fingerprints mods, resource packs and (optionally)
 * shaderpacks: names, ids, sizes, hashes, the xray heuristic score and, when
 * enabled, the structural mod analysis.
 *
 * <p>The snapshot (entries, paths by SHA-256, snapshotId) is kept in volatile
 * fields holding unmodifiable collections, so readSlice() and buildReport()
 * can read it from other threads. File paths never leave the client; they are
 * only used locally to resolve a hash back to its file. Before the first scan
 * the snapshot is empty.
 */
public final class ClientScanner {

    private ClientScanner() {}

    /**
     * The whole list is replaced by an unmodifiable copy on each successful scan. A packs-only
     * scan takes its mod entries from here.
     */
    private static volatile List<FileFingerprint> lastScan = Collections.emptyList();
    // these are set at the END of refreshAndWait()
    private static volatile boolean scanComplete = false;
    /**
     * Starts at 0 and is incremented once per successful scan, only while SCAN_LOCK is held. Every
     * report carries it.
     */
    private static volatile long generation = 0L;
    /**
     * Stays empty until the first scan, or when hashing fails. buildReport never takes the
     * hash-only path for an empty value.
     */
    private static volatile String snapshotId = "";
    /**
     * Maps each reported SHA-256 to the first local path that produced it. The map is replaced as
     * a whole, never mutated.
     */
    private static volatile Map<String, Path> pathsBySha = Map.of();
    // a scan mutates state -> we do NOT run two simultaneously.
    // A rescan requested by a challenge waits (up to its budget) for the
    // active scan.
    private static final ReentrantLock SCAN_LOCK = new ReentrantLock();

    /** Has a scan completed in this process? */
    public static boolean isScanComplete() {
        return scanComplete;
    }

    public static long generation() {
        return generation;
    }

    public static String snapshotId() {
        return snapshotId;
    }

    public static List<FileFingerprint> getLastScan() {
        return lastScan;
    }

    /** Kick off a background scan. */
    public static void scanAsync() {
        // A timeout of 0 means this background scan waits for the lock without limit. Its result
        // is discarded.
        Thread.ofVirtual().name("xshield-scan").start(() -> refreshAndWait(false, 0L));
    }

    // ------------------------------------------------------------------ refresh

    /**
     * Rescan and build the snapshot structures.
     *
     * <ul>
     *   <li>only one scan runs at a time via {@link #SCAN_LOCK};</li>
     *   <li>a {@code packsOnly} scan reuses the already-scanned mods from
     *       {@link #lastScan} (once a scan has completed) instead of re-hashing
     *       every mod, and only rescans resource packs and shaderpacks.</li>
     * </ul>
     * {@code timeoutMs<=0} = wait for the lock without limit; a finite value tries
     * the lock for that long and returns {@code -1} if it wasn't obtained.
     * Returns the new generation, or {@code -1} on failure.
     */
    public static long refreshAndWait(final boolean packsOnly, final long timeoutMs) {
        boolean locked;
        try {
            // A non-positive timeout blocks until the lock is free. A positive one gives up after
            // that many milliseconds.
            if (timeoutMs <= 0L) {
                SCAN_LOCK.lock();
                locked = true;
            } else {
                locked = SCAN_LOCK.tryLock(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees the interruption,
            // and nothing is published.
            Thread.currentThread().interrupt();
            return -1L;
        }
        if (!locked) {
            return -1L;
        }
        try {
            // The cache is loaded at the start of every scan and saved only after a successful
            // publish. A scan that throws skips the save.
            ScanCache.load();
            final List<FileFingerprint> entries;
            // A packs-only request made before any scan has completed falls through to a full
            // scan, since lastScan would hold no mod entries to reuse.
            if (packsOnly && scanComplete) {
                // we DO NOT re-hash mods: we take them directly from the last (complete) scan.
                entries = new ArrayList<>();
                // Only the mods' paths carry over, so mod hashes stay resolvable for readSlice;
                // pack paths are rebuilt below, so a renamed pack never resolves to its old file.
                final Map<String, Path> paths = new HashMap<>();
                for (final FileFingerprint f : lastScan) {
                    // Pack and shader entries from the previous scan are dropped here and rebuilt
                    // by the calls below.
                    if (f.isMod()) {
                        entries.add(f);
                        if (pathsBySha.containsKey(f.sha256())) paths.put(f.sha256(), pathsBySha.get(f.sha256()));
                    }
                }
                scanPacks(entries, paths);
                if (AntiXrayConfig.scanShaderpacks()) {
                    scanShaderpacks(entries, paths);
                }
                pathsBySha = Map.copyOf(paths);
            } else {
                final Map<String, Path> paths = new HashMap<>();
                entries = performScan(paths);
                pathsBySha = Map.copyOf(paths);
            }
            // publishing only at the end of the scan: readers see a complete
            // entry list together with the matching snapshotId.
            lastScan = List.copyOf(entries);
            snapshotId = computeSnapshotId(entries);
            scanComplete = true;
            generation++;
            ScanCache.save();
            return generation;
        } catch (final Throwable t) {
            System.err.println("[X-SHIELD] Scan failed: " + t);
            return -1L;
        } finally {
            SCAN_LOCK.unlock();
        }
    }

    // ------------------------------------------------------------------ building response

    /** Snapshot last sent with its full inventory in this session. */
    private static volatile String lastAckedSnapshot = "";

    /**
     * Build the response.
     *
     * <p>When {@code forceFull} is true, the snapshot is empty, or the current
     * snapshot differs from the last one sent in full -> full inventory (all
     * entries). Otherwise it is a hash-only response: an empty entries list with
     * just the snapshot summary.
     */
    public static AuditPayload buildReport(final long nonce, final String sliceDigest, final boolean forceFull) {
        // Each volatile field is read once, so the rest of the method works on fixed values even
        // if a scan publishes in the meantime.
        final List<FileFingerprint> entries = lastScan;
        final String snapshot = snapshotId;
        final String token = ClientToken.current();
        // 0 = no token requested, 1 = token attached, 2 = requested but unavailable
        final int tokenState = ClientToken.requested()
                ? (token.isEmpty() ? AuditPayload.TOKEN_UNAVAILABLE : AuditPayload.TOKEN_PRESENT)
                : AuditPayload.TOKEN_OFF;
        // After resetSession, the first report with snapshot X is sent in full, and the next
        // report with the same X carries an empty list. An empty snapshot always takes the full
        // path.
        if (!forceFull && snapshot.equals(lastAckedSnapshot) && !snapshot.isEmpty()) {
            return new AuditPayload(nonce, generation, snapshot, sliceDigest == null ? "" : sliceDigest, token,
                    tokenState, false, List.of());
        }
        // The snapshot is marked as sent when the payload is built, not when the server receives
        // it. Later reports stay hash-only until the snapshot changes or resetSession runs.
        lastAckedSnapshot = snapshot;
        // The entries are copied into a new list, so the payload does not share the published
        // unmodifiable list.
        return new AuditPayload(nonce, generation, snapshot, sliceDigest == null ? "" : sliceDigest, token,
                tokenState, true, new ArrayList<>(entries));
    }

    /**
     * Plain report: no slice digest and no forced inventory.
     */
    public static AuditPayload buildReport(final long nonce) {
        return buildReport(nonce, "", false);
    }

    /** Reset the hash-only shortcut for a new session. */
    public static void resetSession() {
        // With the marker empty, the next buildReport always sends the full inventory.
        lastAckedSnapshot = "";
    }

    /**
     * SHA-256 (hex) of up to {@code length} bytes starting at {@code offset} of the
     * file with hash {@code sha256} (one I reported). The file is found by the hash
     * from my own snapshot and must lie inside the game directory. Returns an empty
     * string when the slice cannot be read.
     */
    public static String readSlice(final String sha256, final int offset, final int length) {
        // 64 is the length of a SHA-256 digest written in hex. Anything else cannot be a key of
        // pathsBySha.
        if (sha256 == null || sha256.length() != 64) {
            return "";
        }
        if (length <= 0 || offset < 0) {
            return "";
        }
        // Only hashes in the current snapshot resolve to a file. Unpacked folder packs are never
        // put in this map, so their digests return an empty string.
        final Path file = pathsBySha.get(sha256);
        if (file == null) {
            return "";
        }
        try {
            final Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
            // Both paths are made absolute and normalised before the prefix test, so a mapped path
            // that resolves outside the game directory is refused.
            if (!file.toAbsolutePath().normalize().startsWith(gameDir)) {
                return "";
            }
            if (!Files.isRegularFile(file)) {
                return "";
            }
            final long size = Files.size(file);
            // An offset at or past the end yields an empty string rather than the digest of zero
            // bytes.
            if (offset >= size) {
                return "";
            }
            // For example, size 1000, offset 900 and length 500 give toRead = min(500, 100) = 100.
            // The result fits in an int because it never exceeds length.
            final int toRead = (int) Math.min(length, size - offset);
            byte[] buffer = new byte[toRead];
            try (InputStream in = Files.newInputStream(file)) {
                // A short skip is treated as failure, not retried.
                long skipped = in.skip(offset);
                if (skipped != offset) {
                    return "";
                }
                int read = in.readNBytes(buffer, 0, toRead);
                if (read <= 0) {
                    return "";
                }
                // If the file shrank between Files.size and the read, only the bytes actually read
                // are hashed.
                if (read < toRead) {
                    final byte[] shorter = new byte[read];
                    System.arraycopy(buffer, 0, shorter, 0, read);
                    buffer = shorter;
                }
            }
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest(buffer));
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ internals

    private static List<FileFingerprint> performScan(final Map<String, Path> paths) {
        // Entries are added as mods, then packs, then shaderpacks. That order does not affect
        // snapshotId, because computeSnapshotId sorts the lines.
        final List<FileFingerprint> out = new ArrayList<>();
        scanMods(out, paths);
        scanPacks(out, paths);
        if (AntiXrayConfig.scanShaderpacks()) {
            scanShaderpacks(out, paths);
        }
        return out;
    }

    private static void scanMods(final List<FileFingerprint> out, final Map<String, Path> paths) {
        // Several IModInfo entries can share the same physical file; the hash
        // cache is only written for the first entry of each file.
        final Set<String> seenPaths = new HashSet<>();
        for (final IModInfo mod : ModList.get().getMods()) {
            final String modId = mod.getModId();
            // This mod's own jar is never reported.
            if ("clientaudit".equals(modId)) {
                continue;
            }
            // The game and the loader are skipped as well.
            if ("minecraft".equals(modId) || "neoforge".equals(modId)) {
                continue;
            }
            final Path path;
            try {
                // A mod whose owning file cannot be resolved is skipped rather than failing the
                // scan.
                path = mod.getOwningFile().getFile().getFilePath();
            } catch (final Throwable t) {
                continue;
            }
            // Only regular files are hashed, so a mod loaded from a directory produces no entry.
            if (path == null || !Files.isRegularFile(path)) {
                continue;
            }
            final String pathKey = path.toAbsolutePath().toString();
            // Mods sharing one jar each still get an entry with identical hashes. Only the first
            // writes the cache record.
            final boolean firstForFile = seenPaths.add(pathKey);
            try {
                final long size = Files.size(path);
                final Fingerprinter.Hashes h = Fingerprinter.hash(path);
                if (firstForFile) {
                    // Mods carry -1 as their xray score, both in the cache and in the entry below.
                    Fingerprinter.cache(path, h.sha256(), h.sha1(), h.cfFingerprint(), -1);
                }
                // Mod hashing always happens; the structural analysis
                // (structuralId + behaviorFlags) only when mod analysis is enabled.
                final ModAnalyzer.Result structure = AntiXrayConfig.isModAnalysisEnabled()
                        ? Fingerprinter.structure(path)
                        : ModAnalyzer.Result.empty();
                // The first path registered for a hash is kept.
                paths.putIfAbsent(h.sha256(), path);
                // The display name and mod id come from the mod metadata. The file name comes from
                // the jar. Mods are always marked active.
                out.add(new FileFingerprint("mod", path.getFileName().toString(),
                        mod.getDisplayName(), modId, size, h.sha256(), h.sha1(), h.cfFingerprint(),
                        -1, true,
                        structure.structuralId(), structure.flagString()));
            } catch (final IOException e) {
                // Only IOException is caught here, so one unreadable jar is skipped. Any other
                // exception ends the whole scan in refreshAndWait.
                System.err.println("[X-SHIELD] Could not hash mod " + modId + ": " + e.getMessage());
            }
        }
    }

    private static void scanPacks(final List<FileFingerprint> out, final Map<String, Path> paths) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        final Path dir = mc.getResourcePackDirectory();
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        // The pack IDs are read once per scan and compared with the "file/" + name id of each
        // entry.
        final Set<String> active = activePackIds(mc);
        scanPackDirectory(out, paths, dir, "pack", active);
    }

    /**
     * Scan the shaderpacks directory. Shaderpacks are reported with kind
     * {@code "shader"} and are never marked active.
     */
    private static void scanShaderpacks(final List<FileFingerprint> out, final Map<String, Path> paths) {
        final Path dir = FMLPaths.GAMEDIR.get().resolve("shaderpacks");
        if (!Files.exists(dir)) {
            return;
        }
        // Passing an empty set means no shaderpack is ever matched as active.
        scanPackDirectory(out, paths, dir, "shader", Collections.emptySet());
    }

    /**
     * Scan a directory that contains .zip archives and/or unpacked pack folders. Used by
     * both the resource packs dir and the shaderpacks dir.
     */
    private static void scanPackDirectory(final List<FileFingerprint> out, final Map<String, Path> paths,
                                          final Path dir, final String kind, final Set<String> activeIds) {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting by path makes the entry order repeatable between scans.
            files.sorted().forEach(p -> {
                final String name = p.getFileName().toString();
                // The extension test ignores case, so "PACK.ZIP" counts as an archive.
                final boolean isZip = Files.isRegularFile(p) && name.toLowerCase().endsWith(".zip");
                final boolean isFolder = Files.isDirectory(p);
                if (!isZip && !isFolder) {
                    return; // neither a zip nor a folder - not a pack, skip
                }
                if (isFolder && !AntiXrayConfig.scanFolderPacks()) {
                    return; // unpacked/folder packs disabled
                }
                try {
                    // -1 means no score. It stays -1 when the heuristic is disabled.
                    int xray = -1;
                    if (AntiXrayConfig.isXrayHeuristicEnabled()) {
                        // fast path: cached score, archives only.
                        xray = isZip ? Fingerprinter.cachedXrayScore(p) : -1;
                        if (xray < 0) {
                            // nothing cached: run the full analysis.
                            xray = PackAnalyzer.analyze(p);
                        }
                    }
                    // For example, "MyPack.zip" becomes "file/MyPack.zip", which is looked up in
                    // the selected IDs to set active.
                    final String id = "file/" + name;
                    final boolean active = activeIds.contains(id);
                    if (isZip) {
                        final long size = Files.size(p);
                        final Fingerprinter.Hashes h = Fingerprinter.hash(p);
                        // Unlike mods, packs are cached on every scan and carry their xray score.
                        Fingerprinter.cache(p, h.sha256(), h.sha1(), h.cfFingerprint(), xray);
                        // the first path registered for a hash is kept.
                        paths.putIfAbsent(h.sha256(), p);
                        out.add(new FileFingerprint(kind, name, name, id, size,
                                h.sha256(), h.sha1(), h.cfFingerprint(), xray, active));
                    } else {
                        // An unpacked folder has no single archive SHA or size: hash the
                        // whole directory tree instead.
                        final String digest = Fingerprinter.hashDirectory(p);
                        // Folder entries have size 0, an empty sha1 and a cfFingerprint of 0.
                        // Their digest is not added to paths, so readSlice cannot serve them.
                        out.add(new FileFingerprint(kind, name, name + " (unpacked)", id, 0L,
                                digest, "", 0L, xray, active));
                    }
                } catch (final IOException e) {
                    // A failure on one pack skips that pack only. The remaining directory entries
                    // are still scanned.
                    System.err.println("[X-SHIELD] Could not scan " + name + ": " + e.getMessage());
                }
            });
        } catch (final IOException e) {
            // If the directory cannot be listed, it adds no entries, and the scan continues
            // without failing.
            System.err.println("[X-SHIELD] Failed to list " + dir + ": " + e.getMessage());
        }
    }

    /**
     * IDs of the currently selected resource packs. Best-effort: if the repository
     * is unavailable, it returns an empty set and every pack is reported as inactive.
     */
    private static Set<String> activePackIds(final Minecraft mc) {
        try {
            // The selection is copied into a HashSet for contains lookups.
            return new HashSet<>(mc.getResourcePackRepository().getSelectedIds());
        } catch (final Throwable t) {
            return Collections.emptySet();
        }
    }

    /** SHA-256 of the snapshot: sort items + "\n" separator, then hash. */
    private static String computeSnapshotId(final List<FileFingerprint> entries) {
        try {
            final List<String> lines = new ArrayList<>(entries.size());
            for (final FileFingerprint f : entries) {
                // structuralId + behaviorFlags are part of the canonical snapshot line:
                // a structural change changes the snapshotId and thus triggers a full inventory.
                lines.add(f.kind() + '|' + f.id() + '|' + f.sha256() + '|' + f.xrayScore() + '|' + f.active()
                        + '|' + f.structuralId() + '|' + f.behaviorFlags());
            }
            // Sorting makes the id independent of the order in which directories and mods were
            // listed.
            Collections.sort(lines);
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (final String line : lines) {
                md.update(line.getBytes(StandardCharsets.UTF_8));
                // Every line, including the last, is followed by a newline byte before hashing.
                md.update((byte) '\n');
            }
            return hex(md.digest());
        } catch (final Exception e) {
            // An empty id on failure makes buildReport treat the snapshot as empty and always send
            // the full inventory.
            return "";
        }
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // Each byte becomes two lowercase hex digits: byte 0xA3 (-93 as a signed byte) gives
            // "a3". The & 0xF masks drop the sign extension.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
