/*
 * Keeps one answer per SHA-256 in a concurrent map. The map is filled lazily from a JSON file on
 * first use and written back by save only after a put or a removal marks it dirty. Reads go
 * through get, which triggers load and drops an entry once its timestamp is older than the TTL;
 * put stamps the current time. revalidateIfProvidersChanged and prune are maintenance passes that
 * remove unknown or expired entries and save at once. The cache file, the provider marker file
 * beside it and the loaded/dirty flags are shared static state; load, save and the maintenance
 * methods are synchronized on the class.
 */
package com.cysalin.clientaudit.reputation;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Persistent per-file cache of external reputation lookups, keyed by the file's SHA-256, so a file
 * whose answer is already known is not looked up again — even across restarts.
 *
 * <p>It caches two kinds of answer:
 * <ul>
 *   <li>"Known" — a provider recognized this file: carries its canonical name, page URL, platform and
 *       project id, plus whether screening flagged it as suspicious.</li>
 *   <li>"Unknown" — we checked and the providers don't recognize this hash.</li>
 * </ul>
 *
 * <p>Entries expire after {@code reputationCacheDays}. Persisted to
 * {@code config/xshield/reputation_cache.json}. Thread-safe via concurrent map + synchronized IO.
 */
public final class ReputationCache {

    private ReputationCache() {}

    /**
     * When set, this path replaces the config-directory location for both the cache and, through
     * resolveSibling, the provider marker file.
     */
    private static Path overrideFile = null;

    private static Path file() {
        if (overrideFile != null) return overrideFile;
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("reputation_cache.json");
    }

    /**
     * -1, or any value ≤ 0, means the configured TTL is used.
     */
    private static int ttlOverrideDays = -1;

    /**
     * Test-only override: swap the backing file and TTL and clear in-memory state. A {@code null} path
     * restores the default file; a TTL of 0 or less uses the configured one.
     */
    public static synchronized void setFileForTesting(Path path, int ttlDays) {
        overrideFile = path;
        ttlOverrideDays = ttlDays;
        // Clearing loaded makes the next access read the newly chosen file.
        CACHE.clear();
        loaded = false;
        dirty = false;
    }

    private static long ttlMillis() {
        // For example, 7 days gives 604,800,000 ms. The value is read on each call, so a config
        // change affects the next expiry check.
        int days = ttlOverrideDays > 0 ? ttlOverrideDays : AntiXrayConfig.getReputationCacheDays();
        return Duration.ofDays(days).toMillis();
    }

    /**
     * The cached answer for one file's SHA-256.
     *
     * @param known           true when a provider recognized the file
     * @param name            canonical display name, or "" when unknown
     * @param url             canonical project page URL, or "" when unknown
     * @param platform        source identifier, or "none" when unknown
     * @param projectId       the provider project id, or "" when unknown
     * @param suspicious      true when screening flagged the file as xray content
     * @param suspicionReason the flagged reason, "" when not suspicious
     */
    public record Entry(boolean known, String name, String url, String platform,
                        String projectId, boolean suspicious, String suspicionReason) {
        public static Entry known(String name, String url, String platform, String projectId) {
            // New known answers start unflagged; call flagged to mark them.
            return new Entry(true, name, url, platform, projectId, false, "");
        }
        /**
         * Unknown entries use "none" as the platform rather than "", and that is the value written
         * to the file.
         */
        public static Entry unknown() { return new Entry(false, "", "", "none", "", false, ""); }
        /** This entry, marked suspicious with the given reason (other fields unchanged). */
        public Entry flagged(String reason) {
            return new Entry(known, name, url, platform, projectId, true, reason);
        }
    }

    /** Cache entry + the wall-clock time it was written, for TTL expiry. */
    private record Stored(Entry entry, long timestamp) {}

    /**
     * The key is the SHA-256 string exactly as passed in, with no case folding, so differently
     * cased hex forms are separate keys.
     */
    private static final Map<String, Stored> CACHE = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;
    /**
     * This is set by put and by the removals in revalidateIfProvidersChanged and prune. The lazy
     * removal in get and the expired rows skipped in load leave it false.
     */
    private static volatile boolean dirty = false;

    /** Loads the persisted cache once, dropping anything past the TTL. Safe to call repeatedly. */
    public static synchronized void load() {
        if (loaded) return;
        // loaded is set before reading, so a missing or corrupt file is not retried on later calls
        // until setFileForTesting resets the flag.
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            long ttl = ttlMillis();
            long now = System.currentTimeMillis();
            for (String hash : root.keySet()) {
                JsonObject o = root.getAsJsonObject(hash);
                // ts, known, name, url and platform are required, and a missing one throws, so the
                // catch discards everything loaded so far. projectId, suspicious and reason
                // default to "", false and "".
                long ts = o.get("ts").getAsLong();
                // Expired rows are skipped without setting dirty, so they stay in the file until
                // the next save rewrites it.
                if (now - ts > ttl) continue; // expired
                CACHE.put(hash, new Stored(new Entry(
                        o.get("known").getAsBoolean(),
                        o.get("name").getAsString(),
                        o.get("url").getAsString(),
                        o.get("platform").getAsString(),
                        o.has("projectId") ? o.get("projectId").getAsString() : "",
                        o.has("suspicious") && o.get("suspicious").getAsBoolean(),
                        o.has("reason") ? o.get("reason").getAsString() : ""), ts));
            }
        } catch (Exception e) {
            // The file itself is left as it is; the next save overwrites it with whatever has been
            // put since.
            CACHE.clear(); // a corrupt cache is discarded
        }
    }

    /** Persists the cache if it changed. */
    public static synchronized void save() {
        if (!dirty) return;
        // Cleared before the map is read, so a change made during the write marks it again.
        dirty = false;
        try {
            // Creates the xshield directory on the first save.
            Files.createDirectories(file().getParent());
            JsonObject root = new JsonObject();
            CACHE.forEach((hash, stored) -> {
                JsonObject o = new JsonObject();
                o.addProperty("known", stored.entry().known());
                o.addProperty("name", stored.entry().name());
                o.addProperty("url", stored.entry().url());
                o.addProperty("platform", stored.entry().platform());
                o.addProperty("projectId", stored.entry().projectId());
                o.addProperty("suspicious", stored.entry().suspicious());
                o.addProperty("reason", stored.entry().suspicionReason());
                o.addProperty("ts", stored.timestamp());
                root.add(hash, o);
            });
            // The whole file is rewritten from the map on every save.
            Files.writeString(file(), root.toString());
        } catch (Exception e) {
            // Set again, so a failed save is tried again on the next call.
            dirty = true;
            System.err.println("[X-SHIELD] Failed to save reputation cache: " + e.getMessage());
        }
    }

    /** Returns the cached answer for a SHA-256, or {@code null} if absent or expired. */
    public static Entry get(String sha256) {
        load();
        // load still runs for a null or empty hash, and such a hash always gets null.
        if (sha256 == null || sha256.isEmpty()) return null;
        Stored s = CACHE.get(sha256);
        if (s == null) return null;
        long ttl = ttlMillis();
        // The test uses >, so an entry exactly ttl old is still returned.
        if (System.currentTimeMillis() - s.timestamp() > ttl) {
            // The entry is removed lazily without marking dirty, so the file keeps it until
            // another change forces a save.
            CACHE.remove(sha256);
            return null;
        }
        return s.entry();
    }

    /** Records a lookup answer for a SHA-256 with the current timestamp. */
    public static void put(String sha256, Entry entry) {
        if (sha256 == null || sha256.isEmpty()) return;
        load();
        // Putting the same hash again replaces its entry and restarts its TTL.
        CACHE.put(sha256, new Stored(entry, System.currentTimeMillis()));
        dirty = true;
    }

    /** True when the cache holds a fresh, known and NOT suspicious answer for this file. */
    public static boolean isKnownGood(String sha256) {
        Entry e = get(sha256);
        // Unknown and flagged answers both give false, as does a missing or expired one.
        return e != null && e.known() && !e.suspicious();
    }

    /** Number of cached entries. */
    public static int size() {
        load();
        // The count can include expired entries that get or prune has not yet removed.
        return CACHE.size();
    }

    /**
     * Re-checks the cache when the set of enabled lookup providers changed. An UNKNOWN entry is a
     * negative answer from the providers enabled at the time, so on a provider-set change every
     * unknown entry is dropped and will be looked up again; known entries are kept. The current set
     * is persisted next to the cache so an unchanged config costs one string compare.
     */
    public static synchronized void revalidateIfProvidersChanged() {
        load(); // ensure CACHE is populated before any drop is recorded as dirty
        // The enabled providers are encoded as "", "M", "C" or "MC". For example, turning
        // CurseForge on changes "M" to "MC" and triggers a recheck.
        String current = (AntiXrayConfig.isModrinthEnabled() ? "M" : "")
                + (AntiXrayConfig.isCurseForgeEnabled() ? "C" : "");
        Path marker = file().resolveSibling("reputation_providers.txt");
        String previous = "";
        try {
            if (Files.exists(marker)) previous = Files.readString(marker).trim();
        } catch (Exception ignored) {}
        // With no marker file, previous is "", so the first run with any provider enabled drops
        // unknown entries once.
        if (current.equals(previous)) return;
        // Drop only UNKNOWN entries; known answers stay.
        int dropped = 0;
        // Iterator.remove on the concurrent map's entry set removes the entry from the map itself.
        Iterator<Map.Entry<String, Stored>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Stored> e = it.next();
            if (!e.getValue().entry().known()) { it.remove(); dropped++; }
        }
        if (dropped > 0) {
            dirty = true;
            // The cache is saved immediately so the dropped entries are not read back from the
            // file on the next start.
            save();
            System.out.println("[X-SHIELD] Lookup providers changed (" + previous + " -> " + current
                    + "): re-checking " + dropped + " unknown file(s).");
        }
        try {
            Files.createDirectories(marker.getParent());
            // The marker is written even when nothing was dropped, so the same change is not
            // handled again.
            Files.writeString(marker, current);
        } catch (Exception ignored) {}
    }

    /** Drops expired entries and re-saves (call occasionally; get() already filters lazily). */
    public static synchronized void prune() {
        load();
        long ttl = ttlMillis();
        long now = System.currentTimeMillis();
        int before = CACHE.size();
        // This uses the same > test as get, so entries exactly ttl old are kept.
        CACHE.entrySet().removeIf(e -> now - e.getValue().timestamp() > ttl);
        // A save happens only when something was removed, which avoids a file write on every call.
        if (CACHE.size() != before) {
            dirty = true;
            save();
        }
    }

    /** Exposes the cache timestamp for tests/diagnostics. */
    static Instant timestampOf(String sha256) {
        // Reads the map directly without calling load, so it returns null before the cache has
        // been loaded.
        Stored s = CACHE.get(sha256);
        return s == null ? null : Instant.ofEpochMilli(s.timestamp());
    }
}
