/*
 * Keeps a map from lowercase SHA-256 strings to descriptions, filled from a text file under the
 * loader's config directory and created with a comment header when absent. match, size and all
 * trigger load until a load succeeds. add updates the map and appends the new line to the file.
 * Each load parses the whole file into a fresh map and then replaces the current entries, so a
 * reload drops runtime additions that never reached the file.
 */
package com.cysalin.clientaudit.detect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * SHA-256 blacklist of known Xray artifacts, read from
 * {@code config/xshield/hash_blacklist.txt}. Only full 64-character hashes are
 * accepted.
 *
 * Empty on a fresh install.
 */
public final class HashBlacklist {

    private HashBlacklist() {}

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("hash_blacklist.txt");
    private static final Map<String, String> entries = new ConcurrentHashMap<>();
    /**
     * Stays false after a failed load, so every later read tries loading again.
     */
    private static volatile boolean loaded = false;

    public static synchronized void load() {
        try {
            if (!Files.exists(FILE)) {
                // Runs only when the file is missing, so an existing file is never overwritten by
                // the header.
                Files.createDirectories(FILE.getParent());
                // Starts with only an explanatory header and no entries.
                Files.writeString(FILE,
                        "# X-SHIELD hash blacklist\n" +
                                "# One SHA-256 per line, optionally followed by ; and a description.\n" +
                                "# A match here is treated as proof and can trigger an automatic kick.\n" +
                                "#\n" +
                                "# Example:\n" +
                                "# 9f2c...ab12 ; Xray Ultimate v5\n",
                        StandardOpenOption.CREATE);
            }

            Map<String, String> fresh = new HashMap<>();
            for (String line : Files.readAllLines(FILE)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // "hash ; description" splits at the first semicolon. A line without one is taken
                // whole as the hash and gets a default description.
                int sep = line.indexOf(';');
                String hash;
                String desc;
                if (sep >= 0) {
                    hash = line.substring(0, sep).trim().toLowerCase();
                    desc = line.substring(sep + 1).trim();
                } else {
                    hash = line.toLowerCase();
                    desc = "blacklisted file";
                }
                // A hash part that is not exactly 64 characters long is dropped silently.
                if (hash.length() == 64) fresh.put(hash, desc);
            }

            // The new map is built first, so a read error leaves the previous entries in place.
            entries.clear();
            entries.putAll(fresh);
            loaded = true;
            System.out.println("[X-SHIELD] Loaded " + entries.size() + " blacklist hashes.");
        } catch (IOException e) {
            // Loading failures are only logged, and loaded stays false.
            System.err.println("[X-SHIELD] Failed to load hash blacklist: " + e.getMessage());
        }
    }

    /** Returns the description of the matched entry, or null if not blacklisted. */
    public static String match(String sha256) {
        if (!loaded) load();
        if (sha256 == null || sha256.isEmpty()) return null;
        // Keys are stored in lowercase, so an uppercase query still matches.
        return entries.get(sha256.toLowerCase());
    }

    public static int size() {
        if (!loaded) load();
        return entries.size();
    }

    public static Map<String, String> all() {
        if (!loaded) load();
        // A read-only view, not a copy, so later loads and additions show through it.
        return Collections.unmodifiableMap(entries);
    }

    /** Adds a hash at runtime and persists it. Returns false if already present or malformed. */
    public static synchronized boolean add(String sha256, String description) {
        if (!loaded) load();
        // Input is trimmed and lowercased, matching the form load stores.
        String clean = sha256 == null ? "" : sha256.trim().toLowerCase();
        if (clean.length() != 64) return false;
        if (entries.containsKey(clean)) return false;
        String desc = description == null ? "blacklisted file" : description;
        // The entry is kept in memory and true is returned even if writing it to the file then
        // fails.
        entries.put(clean, desc);
        try {
            Files.writeString(FILE, clean + " ; " + desc + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("[X-SHIELD] Failed to persist blacklist entry: " + e.getMessage());
        }
        return true;
    }
}
