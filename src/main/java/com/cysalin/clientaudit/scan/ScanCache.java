/*
 * Keeps a process-wide in-memory map of per-file scan results, filled from a JSON file in the
 * config directory on the first lookup and written back only by an explicit save after a change.
 * Entries are addressed by path, modification time and size. put and putStructure each fill one
 * half of an entry while keeping the other half, so either may run first. The cachedX accessors
 * turn a missing entry into a sentinel of null or -1. load and save are synchronized with each
 * other, while lookups and puts use the concurrent map directly.
 */
package com.cysalin.clientaudit.scan;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Persists per-file scan results as a JSON map at
 * {@code <config>/xshield/scan_cache.json}: SHA-256, SHA-1, fingerprint,
 * x-ray score, structural id and behavior flags per file.
 *
 * <p>Each entry keys on absolute path + last-modified time + size, not on
 * content.
 */
public final class ScanCache {
    private ScanCache() {}

    // cache files written with any other format version are ignored
    private static final int FORMAT_VERSION = 2;

    /**
     * Resolved on every call from the config directory.
     */
    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("scan_cache.json");
    }

    // one cached entry: hashes, fingerprint, x-ray score and the structural data
    private record Entry(String sha256, String sha1, long cfFingerprint, int xrayScore,
                         String structuralId, String behaviorFlags) {}

    /**
     * Shared by every caller; keys are the strings built by key.
     */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * loaded is set before the file is read, so a failed or partial read is never retried during
     * this process.
     */
    private static volatile boolean loaded = false;
    /**
     * Set by any put, cleared as save starts writing and set again when the write fails.
     */
    private static volatile boolean dirty = false;

    /**
     * E.g. /x/a.jar modified at 123 with size 4096 becomes "/x/a.jar|123|4096"; changing either
     * number gives a different key and a cache miss.
     */
    private static String key(Path path, long mtime, long size) {
        // include size+mtime so a swapped / re-downloaded jar at the same
        // path doesn't reuse the previous hashes
        return path.toAbsolutePath() + "|" + mtime + "|" + size;
    }

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            // A file without __version is treated as version 1, which fails the check below.
            int version = root.has("__version") ? root.get("__version").getAsInt() : 1;
            // a file of another format version is ignored wholesale
            if (version != FORMAT_VERSION) return;
            for (String k : root.keySet()) {
                // Keys starting with __ hold metadata, not file entries.
                if (k.startsWith("__")) continue;
                JsonObject o = root.getAsJsonObject(k);
                // Absent numeric fields default to -1, the same sentinel the accessors return for
                // a missing entry.
                CACHE.put(k, new Entry(
                    str(o, "sha256"), str(o, "sha1"),
                    o.has("cf") ? o.get("cf").getAsLong() : -1L,
                    o.has("xray") ? o.get("xray").getAsInt() : -1,
                    str(o, "struct"), str(o, "flags")));
            }
        } catch (Exception ignored) {
            // Any parse error empties the map, so a half-read file never leaves partial entries.
            CACHE.clear();
        }
    }

    private static String str(JsonObject o, String field) {
        // Missing and JSON-null fields both read as the empty string.
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    public static synchronized void save() {
        if (!dirty) return;
        // Cleared before the map is read, so a change made during the write marks it again.
        dirty = false;
        try {
            Files.createDirectories(file().getParent());
            JsonObject root = new JsonObject();
            root.addProperty("__version", FORMAT_VERSION);
            CACHE.forEach((k, v) -> {
                JsonObject o = new JsonObject();
                o.addProperty("sha256", v.sha256());
                o.addProperty("sha1", v.sha1());
                o.addProperty("cf", v.cfFingerprint());
                o.addProperty("xray", v.xrayScore());
                o.addProperty("struct", v.structuralId());
                o.addProperty("flags", v.behaviorFlags());
                root.add(k, o);
            });
            // Writes the whole map as one JSON object, replacing the previous file.
            Files.writeString(file(), root.toString());
        } catch (Exception e) {
            dirty = true;
            // Set again on failure, so the next save tries again.
            System.err.println("[X-SHIELD] Failed to save scan cache: " + e.getMessage());
        }
    }

    /** Returns the cached entry, or {@code null} if none (cache-cleared / first run / changed file). */
    static Entry get(Path path, long mtime, long size) {
        // Every lookup goes through load, so the file is read lazily on first use.
        load();
        return CACHE.get(key(path, mtime, size));
    }

    static void put(Path path, long mtime, long size, String sha256, String sha1, long cf, int xray) {
        // preserve any structuralId/behaviorFlags an earlier putStructure call
        // already recorded for this exact file
        Entry old = CACHE.get(key(path, mtime, size));
        CACHE.put(key(path, mtime, size), new Entry(sha256, sha1, cf, xray,
            old == null ? "" : old.structuralId(),
            old == null ? "" : old.behaviorFlags()));
        dirty = true;
    }

    static void putStructure(Path path, long mtime, long size, String structuralId, String behaviorFlags) {
        String k = key(path, mtime, size);
        Entry old = CACHE.get(k);
        CACHE.put(k, new Entry(
            old == null ? "" : old.sha256(),
            old == null ? "" : old.sha1(),
            old == null ? -1L : old.cfFingerprint(),
            old == null ? -1 : old.xrayScore(),
            structuralId, behaviorFlags));
        dirty = true;
    }

    static String cachedSha256(Path p, long mtime, long size) {
        Entry e = get(p, mtime, size);
        // An empty hash, as left by a structure-only entry, is reported as absent.
        return e != null && !e.sha256().isEmpty() ? e.sha256() : null;
    }

    static String cachedSha1(Path p, long mtime, long size) {
        Entry e = get(p, mtime, size);
        // An empty stored hash comes back as "" here, not as null.
        return e == null ? null : e.sha1();
    }

    static long cachedCf(Path p, long mtime, long size) {
        Entry e = get(p, mtime, size);
        // Gives -1 both for no entry and for an entry that only putStructure filled.
        return e == null ? -1L : e.cfFingerprint();
    }

    static int cachedXray(Path p, long mtime, long size) {
        Entry e = get(p, mtime, size);
        return e == null ? -1 : e.xrayScore();
    }

    /** Returns {structuralId, behaviorFlags} for a cached entry, or null if none recorded yet. */
    static String[] cachedStructure(Path p, long mtime, long size) {
        Entry e = get(p, mtime, size);
        // An empty structuralId, as put leaves it, is reported as not recorded.
        if (e == null || e.structuralId().isEmpty()) return null;
        return new String[]{ e.structuralId(), e.behaviorFlags() };
    }
}
