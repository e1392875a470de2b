/*
 * Maps 16-character structural IDs to a label, the file name under which each ID was first learned
 * and a sighting count, stored as JSON under the config directory. Every public call loads the
 * file on first use. learn and forget mark the index dirty but never write it themselves, so
 * changes reach disk only when save is called. setFileForTesting clears the memory state so that
 * the next call reads the new file.
 */
package com.cysalin.clientaudit.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Remembers structural fingerprints of files found to be known bad builds, so the same structure is
 * recognised again under another name or on another player.
 */
public final class VariantIndex {

    private VariantIndex() {}

    /**
     * Set only by setFileForTesting; while null, file() resolves the path under the config
     * directory.
     */
    private static Path overrideFile = null;

    private static Path file() {
        if (overrideFile != null) return overrideFile;
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("variant_index.json");
    }

    /** Test hook. Points the index at a scratch file and drops whatever is in memory. */
    public static synchronized void setFileForTesting(Path path) {
        overrideFile = path;
        INDEX.clear();
        loaded = false;
        dirty = false;
    }

    /**
     * @param timesSeen how often this exact structure has come up
     */
    public record Known(String label, String firstSeenAs, long timesSeen) {}

    private static final Map<String, Known> INDEX = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;
    /**
     * Set by learn and by a forget that removed something; save skips writing while it is false
     * and clears it as it starts writing, setting it again when the write fails.
     */
    private static volatile boolean dirty = false;

    /** Cap on stored fingerprints; new ones are ignored once it is reached. */
    private static final int MAX_ENTRIES = 4096;

    public static synchronized void load() {
        if (loaded) return;
        // The flag is set before reading, so a missing or broken file is tried once only, and
        // after that the index grows only through learn.
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            for (String key : root.keySet()) {
                JsonObject o = root.getAsJsonObject(key);
                // Missing fields fall back to the same defaults that learn uses for null
                // arguments, and the count defaults to 1. An entry that is not an object throws,
                // and the catch below then clears everything.
                INDEX.put(key, new Known(
                        o.has("label") ? o.get("label").getAsString() : "known bad file",
                        o.has("file") ? o.get("file").getAsString() : "",
                        o.has("seen") ? o.get("seen").getAsLong() : 1L));
            }
        } catch (Exception e) {
            // An unreadable file leaves the index empty.
            System.err.println("[X-SHIELD] Failed to load variant index: " + e.getMessage());
            // The next save rewrites the file, so the unreadable one is kept beside it.
            try {
                Files.move(file(), file().resolveSibling(file().getFileName() + ".broken"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
            INDEX.clear();
        }
    }

    public static synchronized void save() {
        if (!dirty) return;
        // Cleared before the map is read, so a change made during the write marks it again.
        dirty = false;
        try {
            Files.createDirectories(file().getParent());
            JsonObject root = new JsonObject();
            INDEX.forEach((k, v) -> {
                JsonObject o = new JsonObject();
                o.addProperty("label", v.label());
                o.addProperty("file", v.firstSeenAs());
                o.addProperty("seen", v.timesSeen());
                root.add(k, o);
            });
            Files.writeString(file(), root.toString());
        } catch (Exception e) {
            dirty = true;
            System.err.println("[X-SHIELD] Failed to save variant index: " + e.getMessage());
        }
    }

    /** Remember a structural fingerprint from a conclusively-bad file. */
    public static void learn(String structuralId, String label, String fileName) {
        // IDs of any other length are ignored here and in match, so only 16-character keys ever
        // enter the index.
        if (structuralId == null || structuralId.length() != 16) return;
        load();
        // At the cap a new ID is dropped, but an ID already stored still has its count raised.
        if (INDEX.size() >= MAX_ENTRIES && !INDEX.containsKey(structuralId)) return;
        // On a repeat, the first label and file name are kept and only the count grows: learning
        // one ID three times under different names keeps the first name with timesSeen 3.
        INDEX.merge(structuralId,
                new Known(label == null ? "known bad file" : label,
                        fileName == null ? "" : fileName, 1L),
                (old, fresh) -> new Known(old.label(), old.firstSeenAs(), old.timesSeen() + 1L));
        dirty = true;
    }

    /** The known-bad file this fingerprint matches, or {@code null}. */
    public static Known match(String structuralId) {
        if (structuralId == null || structuralId.length() != 16) return null;
        load();
        return INDEX.get(structuralId);
    }

    public static int size() {
        load();
        return INDEX.size();
    }

    public static List<String> describeAll() {
        load();
        List<String> out = new ArrayList<>();
        INDEX.forEach((k, v) -> out.add(k + "  " + v.label()
                + (v.firstSeenAs().isEmpty() ? "" : "  (first seen as " + v.firstSeenAs() + ")")
                + "  x" + v.timesSeen()));
        // Each line starts with the ID, so the sort orders the lines by fingerprint.
        out.sort(String::compareTo);
        return out;
    }

    public static synchronized boolean forget(String structuralId) {
        load();
        // No length check is made here; removing an ID that is not present returns false and
        // leaves dirty unchanged.
        boolean removed = INDEX.remove(structuralId) != null;
        if (removed) { dirty = true; }
        return removed;
    }
}
