/*
 * Keeps per-player client scan results in two static concurrent maps keyed by UUID: the file
 * fingerprints from a scan and a list of flagged strings. Mod and pack descriptions are derived
 * from the stored fingerprints on each call, and clear drops both maps' entries together.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.scan.FileFingerprint;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerSessionCache {

    private static final ConcurrentHashMap<UUID, List<FileFingerprint>> scanCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, List<String>> flaggedCache = new ConcurrentHashMap<>();

    public static void store(UUID uuid, List<FileFingerprint> entries) {
        // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list are
        // not seen; it rejects null elements.
        scanCache.put(uuid, List.copyOf(entries));
    }

    public static void storeFlagged(UUID uuid, List<String> flagged) {
        flaggedCache.put(uuid, List.copyOf(flagged));
    }

    public static List<FileFingerprint> getEntries(UUID uuid) {
        return scanCache.getOrDefault(uuid, Collections.emptyList());
    }

    public static List<String> getMods(UUID uuid) {
        return getEntries(uuid).stream().filter(f -> "mod".equals(f.kind())).map(FileFingerprint::describe).toList();
    }

    public static List<String> getPacks(UUID uuid) {
        return getEntries(uuid).stream().filter(FileFingerprint::isPack).map(FileFingerprint::describe).toList();
    }

    public static List<String> getFlagged(UUID uuid) {
        return flaggedCache.getOrDefault(uuid, Collections.emptyList());
    }

    public static void clear(UUID uuid) {
        scanCache.remove(uuid);
        flaggedCache.remove(uuid);
    }
}
