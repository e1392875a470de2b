/*
 * Builds a one-time set of SHA-256 hashes of the mod files this server loads, so a hash can be
 * checked against the server's own mods. computeAsync hands the walk to the worker pool, which
 * publishes the set, file count and ready flag through volatile static fields.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.scan.Fingerprinter;
import com.cysalin.clientaudit.util.WorkerPool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Snapshot of the SHA-256 hash of every mod file loaded on this server
 * (collected from {@code ModList}).
 *
 * <p>Hashing runs asynchronously on the {@link WorkerPool}. Until
 * {@link #computeAsync()} finishes the set is empty and {@link #isReady()}
 * returns false.
 */
public final class ServerModSet {
    private ServerModSet() {

    }

    private static volatile Set<String> hashes = Set.of();
    private static volatile boolean ready = false;
    private static volatile int fileCount = 0;

    /** Walk the loaded mods and hash their files on a background worker. */
    public static void computeAsync() {
        WorkerPool.submit(ServerModSet::compute);
    }

    private static void compute() {
        Set<String> found = new HashSet<>();
        Set<String> seenPaths = new HashSet<>(); // dedupe per distinct file path
        int files = 0;
        for (IModInfo mod : ModList.get().getMods()) {
            Path path;
            try {
                // Any failure resolving a mod's owning file skips that mod rather than aborting
                // the whole walk.
                path = mod.getOwningFile().getFile().getFilePath();
            } catch (Throwable t) {
                continue;
            }
            if (path == null || !Files.isRegularFile(path)) continue;
            // Several mods can share one jar; keying on the absolute path hashes each file once,
            // so the count is of files, not mods.
            if (!seenPaths.add(path.toAbsolutePath().toString())) continue;
            try {
                found.add(Fingerprinter.computeHashes(path).sha256());
                files++;
            } catch (Exception ignored) {
            }
        }
        hashes = Set.copyOf(found);
        fileCount = files;
        // Written last, so a thread that reads ready as true also sees the finished hashes and
        // count through volatile ordering.
        ready = true;
        System.out.println("[X-SHIELD] Server mod set: " + files + " files hashed.");
    }

    /** True if this SHA-256 hash matches a mod file the server itself loads. */
    public static boolean contains(String sha256) {
        return sha256 != null && !sha256.isEmpty() && hashes.contains(sha256);
    }

    public static boolean isReady() {
        return ready;
    }

    public static int size() {
        return fileCount;
    }
}
