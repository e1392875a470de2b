/*
 * The in-game whitelist edited with /clientaudit modwhitelist: mod ids, file names and pack ids
 * (such as "file/My Pack.zip") that are never flagged. It lives apart from the config whitelist so
 * that an operator's click in chat never rewrites the TOML file. Entries are kept trimmed and
 * lowercased in config/xshield/mod_whitelist.txt, one per line, and the file is rewritten on every
 * change. Lookups ignore case and take no lock, since detection may run off the server thread.
 */
package com.cysalin.clientaudit.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.neoforged.fml.loading.FMLPaths;

public final class ModWhitelist {

    private ModWhitelist() {}

    private static final String HEADER =
            "# X-SHIELD in-game whitelist\n"
            + "# One mod id, file name or pack id per line, matched ignoring case.\n"
            + "# Edited by /clientaudit modwhitelist add|remove, which rewrite this file.\n";

    /**
     * Copy-on-write: every change publishes a new immutable sorted set, so readers on any thread see
     * a complete set without locking, and the list command prints it in order.
     */
    private static volatile Set<String> ids = Collections.emptySet();
    /**
     * Stays false after a failed read, so a later change does not overwrite a file whose entries
     * were never seen.
     */
    private static volatile boolean loaded = false;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("mod_whitelist.txt");
    }

    /** Reads the file, creating it with a header when missing. A failed read keeps the old set. */
    public static synchronized void load() {
        Path f = file();
        try {
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                Files.writeString(f, HEADER, StandardCharsets.UTF_8);
            }
            // Decoding through new String replaces malformed bytes instead of throwing, so one bad
            // character in a hand edit cannot make the whole file unreadable.
            String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            Set<String> fresh = new TreeSet<>();
            for (String line : text.split("\\R")) {
                String id = normalise(line);
                if (!id.isEmpty() && !id.startsWith("#")) fresh.add(id);
            }
            ids = Collections.unmodifiableSet(fresh);
            loaded = true;
            System.out.println("[X-SHIELD] Loaded " + fresh.size() + " in-game whitelist entries.");
        } catch (IOException e) {
            System.err.println("[X-SHIELD] Failed to load in-game whitelist: " + e.getMessage());
        }
    }

    /** Adds the id and saves at once. False when it is blank or already present. */
    public static synchronized boolean add(String id) {
        String clean = normalise(id);
        // A leading # would read back as a comment, so such an id could never be kept.
        return !clean.startsWith("#") && change(clean, true);
    }

    /** Removes the id, ignoring case, and saves at once. False when it was not present. */
    public static synchronized boolean remove(String id) {
        return change(normalise(id), false);
    }

    /** Publishes a new set with the id added or removed, and saves; false when nothing changes. */
    private static boolean change(String clean, boolean add) {
        if (clean.isEmpty()) return false;
        if (!loaded) load();
        if (ids.contains(clean) == add) return false;
        Set<String> next = new TreeSet<>(ids);
        if (add) next.add(clean); else next.remove(clean);
        ids = Collections.unmodifiableSet(next);
        save();
        return true;
    }

    /** Every entry, lowercased and sorted; an immutable snapshot. */
    public static Set<String> getAll() {
        return ids;
    }

    /** Whether the id is whitelisted, ignoring case and surrounding spaces. Null is never listed. */
    public static boolean isWhitelisted(String id) {
        String clean = normalise(id);
        return !clean.isEmpty() && ids.contains(clean);
    }

    private static String normalise(String id) {
        // Locale.ROOT, so a server running in a Turkish locale still matches "I" with "i".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /** Called with the class lock held, after the set was replaced. */
    private static void save() {
        if (!loaded) {
            // The file exists but could not be read; writing now would drop whatever it holds.
            System.err.println("[X-SHIELD] In-game whitelist not saved (file unreadable) — the change lasts until restart.");
            return;
        }
        Path f = file();
        StringBuilder sb = new StringBuilder(HEADER);
        for (String id : ids) sb.append(id).append('\n');
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The change stays in memory and true is still returned, as the blacklist does.
            System.err.println("[X-SHIELD] Failed to save in-game whitelist: " + e.getMessage());
        }
    }
}
