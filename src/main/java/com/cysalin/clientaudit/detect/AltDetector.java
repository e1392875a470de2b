/*
 * Keeps a per-player record of scanned file hashes in a JSON file under the config directory, and
 * uses it to flag accounts whose uncommon files overlap heavily. recordAndMatch is the entry
 * point. It loads the map lazily and splits a scan into all hashes and the subset BaselineGuard
 * lets count toward the baseline. It then subtracts the derived baseline, scores each stored
 * profile by Jaccard percentage, stores the new profile and queues a save on the worker pool. The
 * baseline is recounted from every profile's guarded hashes and cached for up to a minute, and
 * each store resets that cache. All state is static and shared across threads through a concurrent
 * map, volatile fields and synchronized load and save.
 */
package com.cysalin.clientaudit.detect;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.util.WorkerPool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Alt / cross-account correlation — the "define a baseline" + similarity engine.
 *
 * <p><b>The baseline.</b> Rather than making you hand-maintain a "legit mods" list,
 * we <i>derive</i> it: any file hash that shows up on at least
 * {@link AntiXrayConfig#getAltBaselinePercent()}% of all profiled players is treated
 * as part of the shared modpack. Everyone runs it, so seeing it on your alts proves
 * nothing — we ignore it.</p>
 *
 * <p><b>The comparison.</b> We reduce each profile to its <i>distinctive</i> set —
 * files NOT in the baseline — and score two players with Jaccard similarity. High
 * overlap on a non-trivial number of distinctive files is a "same person, second
 * account" signal. An identical IP is reported alongside a match.</p>
 *
 * <p><b>Storage.</b> We store SHA-256 hashes, the last known name and IP — no file
 * contents, no system paths.</p>
 *
 * <p><b>Poisoning protection.</b> Only files that pass {@link BaselineGuard} count
 * toward the baseline. Until at least {@link #MIN_PROFILES_FOR_BASELINE} players have
 * been profiled, there is no baseline.</p>
 */
public final class AltDetector {

    /** Fewer profiles than this means we don't trust a baseline yet. */
    private static final int MIN_PROFILES_FOR_BASELINE = 4;

    private AltDetector() {}

    /**
     * The path is resolved anew on each call, so load and save always agree on
     * xshield/fingerprint_history.json under the current config directory.
     */
    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("fingerprint_history.json");
    }

    /** One player's recorded fingerprint. */
    public record Profile(UUID uuid, String lastName, Set<String> hashes, Set<String> baselineHashes, String lastIp, long updatedAt) {}
    /** A single "these two accounts look like the same person" judgement. */
    public record AltMatch(UUID otherUuid, String otherName, int similarityPercent, int sharedDistinctive, boolean ipMatch) {}

    /**
     * Keyed by player UUID. A later store for the same UUID replaces the whole profile, so hashes
     * never accumulate across sessions.
     */
    private static final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();
    /**
     * Set before the file is read, so load runs at most once even when the file is missing or
     * unreadable.
     */
    private static volatile boolean loaded = false;

    // Baseline cache — recomputing a union over many profiles on every check is wasteful.
    private static volatile Set<String> cachedBaseline = Set.of();
    /**
     * Zero forces the first baseline() call to recompute, because the current time minus zero
     * always exceeds the TTL. Store resets it to zero for the same effect.
     */
    private static volatile long cachedBaselineAt = 0;
    private static final long BASELINE_TTL_MS = 60_000;

    // ------------------------------------------------------------------ persistence

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            // Every top-level key must be a UUID string that maps to an object with name, hashes
            // and ts. The baseline and ip fields are optional and default to empty.
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            for (String key : root.keySet()) {
                try {
                    UUID uuid = UUID.fromString(key);
                    JsonObject o = root.getAsJsonObject(key);
                    Set<String> hashes = new HashSet<>();
                    for (JsonElement el : o.getAsJsonArray("hashes")) hashes.add(el.getAsString());
                    Set<String> baseline = new HashSet<>();
                    if (o.has("baseline")) for (JsonElement el : o.getAsJsonArray("baseline")) baseline.add(el.getAsString());
                    profiles.put(uuid, new Profile(uuid, o.get("name").getAsString(), hashes,
                            baseline, o.has("ip") ? o.get("ip").getAsString() : "", o.get("ts").getAsLong()));
                } catch (Exception ignored) {
                    // Skip a single corrupt profile rather than discarding the whole file.
                }
            }
        } catch (Exception e) {
            // If the file as a whole cannot be read or parsed, any entries already added are
            // dropped so the map starts empty. Because loaded is already true, load does not read
            // the file again.
            System.err.println("[X-SHIELD] Failed to load alt profiles: " + e.getMessage());
            // The next save rewrites the file, so the unreadable one is kept beside it.
            try {
                Files.move(file(), file().resolveSibling(file().getFileName() + ".broken"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
            profiles.clear();
        }
    }

    /** Write the profile map to disk. Synchronized so concurrent saves can't interleave writes. */
    private static synchronized void save() {
        try {
            // createDirectories does nothing for directories that already exist, so only the first
            // save creates the xshield folder.
            Files.createDirectories(file().getParent());
            JsonObject root = new JsonObject();
            profiles.forEach((uuid, p) -> {
                JsonObject o = new JsonObject();
                o.addProperty("name", p.lastName());
                JsonArray arr = new JsonArray();
                p.hashes().forEach(arr::add);
                o.add("hashes", arr);
                JsonArray base = new JsonArray();
                p.baselineHashes().forEach(base::add);
                o.add("baseline", base);
                o.addProperty("ip", p.lastIp() == null ? "" : p.lastIp());
                o.addProperty("ts", p.updatedAt());
                root.add(uuid.toString(), o);
            });
            // The whole map is rewritten each time, so one save reflects every profile present
            // when it runs, including profiles stored after it was submitted.
            Files.writeString(file(), root.toString());
        } catch (Exception e) {
            System.err.println("[X-SHIELD] Failed to save fingerprint history: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ baseline

    /**
     * Compute the shared-modpack baseline: hashes present on >= threshold% of profiles.
     * Uses ONLY each profile's {@code baselineHashes} (files that passed {@link BaselineGuard}).
     */
    private static Set<String> computeBaseline() {
        List<Set<String>> sets = new ArrayList<>();
        // Only guarded hashes are counted, so a file that failed BaselineGuard can never become
        // common enough to be ignored.
        for (Profile p : profiles.values()) sets.add(p.baselineHashes());
        return computeBaseline(sets, AntiXrayConfig.getAltBaselinePercent());
    }

    /** Package-private and pure: build the shared baseline from raw per-profile sets. */
    static Set<String> computeBaseline(Collection<Set<String>> profileHashes, int percent) {
        Set<String> baseline = new HashSet<>();
        int total = profileHashes.size();
        // Refuse to trust a baseline on too little data.
        if (total < MIN_PROFILES_FOR_BASELINE) return baseline;

        // Each input is a set, so a hash is counted at most once per profile and its count is the
        // number of profiles carrying it.
        Map<String, Integer> counts = new HashMap<>();
        for (Set<String> hashes : profileHashes) {
            for (String h : hashes) counts.merge(h, 1, Integer::sum);
        }
        // >= N% of players, always at least 2; rounded up, so no file below N% joins.
        int needed = Math.max(2, (total * percent + 99) / 100);
        // Worked examples: 10 profiles at 60 percent need 6. 4 profiles at 30 percent give 2
        // (1.2 rounded up). 7 profiles at 50 percent need 4, since 3.5 is rounded up.
        counts.forEach((hash, count) -> { if (count >= needed) baseline.add(hash); });
        return baseline;
    }

    /**
     * Compare this player against every stored profile, store their fingerprint for
     * future comparisons, and return the accounts that look like the same person.
     *
     * <p>Returns an empty list when the feature is disabled or alt detection is off.</p>
     */
    public static List<AltMatch> recordAndMatch(UUID uuid, String playerName, String ip, List<FileFingerprint> entries) {
        List<AltMatch> matches = new ArrayList<>();
        // The enabled check comes before load, so while the feature is off the history file is
        // never read.
        if (!AntiXrayConfig.isEnabled()) return matches;
        // Run when EITHER the baseline is wanted OR pairwise alt detection is enabled.
        boolean wantAlts = AntiXrayConfig.isAltDetectionEnabled();
        boolean wantBaseline = AntiXrayConfig.useModpackBaseline();
        if (!wantAlts && !wantBaseline) return matches;

        load();

        Set<String> hashes = new HashSet<>();
        Set<String> baselineHashes = new HashSet<>(); // SAFE subset for the baseline
        for (FileFingerprint f : entries) {
            // Entries without a hash are skipped entirely and count toward neither similarity nor
            // the baseline.
            if (f.sha256() == null || f.sha256().isEmpty()) continue;
            hashes.add(f.sha256());
            if (BaselineGuard.mayJoinBaseline(f)) baselineHashes.add(f.sha256());
        }

        // Baseline-only mode: store the profile so the baseline builds, but skip alt matching.
        if (!wantAlts) {
            store(uuid, playerName, ip, hashes, baselineHashes);
            return matches;
        }

        // The baseline is computed before this player's new profile is stored, so this scan's own
        // files do not shape the baseline used to judge it.
        Set<String> baseline = computeBaseline();
        Set<String> mine = distinctive(hashes, baseline);
        int minDistinctive = AntiXrayConfig.getAltMinDistinctiveFiles();
        // Not enough unique files to say anything about this player — store, but don't flag.
        if (mine.size() < minDistinctive) {
            store(uuid, playerName, ip, hashes, baselineHashes);
            return matches;
        }

        int threshold = AntiXrayConfig.getAltSimilarityPercent();
        boolean useIp = AntiXrayConfig.useIpCorrelation();

        for (Profile other : profiles.values()) {
            // The player's own earlier profile is still in the map at this point, so it is skipped
            // by UUID rather than compared with itself.
            if (other.uuid().equals(uuid)) continue;
            // Other profiles are reduced against the same baseline using all their hashes, not
            // only their guarded ones.
            Set<String> theirs = distinctive(other.hashes(), baseline);
            if (theirs.size() < minDistinctive) continue;

            // Worked example: 10 distinctive files here, 8 there and 6 shared give a union of 12
            // and a score of 50.
            int similarity = jaccardPercent(mine, theirs);
            int shared = intersectionSize(mine, theirs);
            // An IP match needs correlation switched on, a non-empty IP here and equality with the
            // other profile's last stored IP, which is "" when it was unknown.
            boolean ipMatch = useIp && ip != null && !ip.isEmpty() && ip.equals(other.lastIp());

            // Require substantial overlap on a non-trivial number of custom files.
            // An identical IP is only reported with the match, it never decides it.
            if (similarity >= threshold && shared >= minDistinctive) {
                matches.add(new AltMatch(other.uuid(), other.lastName(), similarity, shared, ipMatch));
            }
        }

        // The profile is stored only after the loop, so the matches returned are judged against
        // the state before this scan.
        store(uuid, playerName, ip, hashes, baselineHashes);
        return matches;
    }

    /**
     * Is this file part of the shared modpack. True only when a baseline has been
     * learned AND this hash is on it.
     */
    public static boolean isModpackFile(String sha256) {
        // A null or empty hash is never a modpack file, whatever the baseline holds.
        if (sha256 == null || sha256.isEmpty()) return false;
        // The cached baseline is recomputed on the first call after any store, or once a minute
        // has passed.
        return baseline().contains(sha256);
    }

    /**
     * Number of hashes in the current shared-modpack baseline. 0 until enough distinct
     * players (see {@link #MIN_PROFILES_FOR_BASELINE}) have been profiled.
     */
    public static int baselineSize() {
        return baseline().size();
    }

    /** Whether a baseline has been established yet. */
    public static boolean baselineReady() {
        load();
        // Counts profiles, not baseline entries, so this can be true while no hash has reached the
        // threshold and the baseline is still empty.
        return profiles.size() >= MIN_PROFILES_FOR_BASELINE;
    }

    // ------------------------------------------------------------------ internals

    private static Set<String> baseline() {
        long now = System.currentTimeMillis();
        // Within the TTL the cached set is returned as it is, without calling load.
        if (now - cachedBaselineAt < BASELINE_TTL_MS) return cachedBaseline;
        load();
        Set<String> fresh = computeBaseline();
        cachedBaseline = fresh;
        cachedBaselineAt = now;
        return fresh;
    }

    /** The custom-looking part of a profile — files not on the shared baseline. */
    static Set<String> distinctive(Set<String> all, Set<String> baseline) {
        // Works on a copy, so the profile's own set is left intact.
        Set<String> out = new HashSet<>(all);
        out.removeAll(baseline);
        return out;
    }

    private static void store(UUID uuid, String name, String ip, Set<String> hashes, Set<String> baselineHashes) {
        // A null IP is stored as "", the same value load reads back when ip is absent.
        profiles.put(uuid, new Profile(uuid, name, hashes, baselineHashes, ip == null ? "" : ip, System.currentTimeMillis()));
        cachedBaselineAt = 0; // baseline contribution may have changed — recompute next time
        // Persist on the worker pool, off the join path. save() is synchronized, so even
        // back-to-back submits write the complete profile map (never a torn file).
        WorkerPool.submit(AltDetector::save);
    }

    static int intersectionSize(Set<String> a, Set<String> b) {
        // Iterate the smaller set for speed.
        Set<String> smaller = a.size() <= b.size() ? a : b;
        Set<String> larger = a.size() <= b.size() ? b : a;
        int n = 0;
        // The cost is proportional to the smaller set, with one hash lookup per element.
        for (String s : smaller) if (larger.contains(s)) n++;
        return n;
    }

    /** Jaccard similarity, 0-100: |A∩B| / |A∪B|. */
    static int jaccardPercent(Set<String> a, Set<String> b) {
        // If either set is empty the score is 0, so players with nothing distinctive never score.
        if (a.isEmpty() || b.isEmpty()) return 0;
        int inter = intersectionSize(a, b);
        int union = a.size() + b.size() - inter;
        if (union == 0) return 0;
        // Rounded to the nearest whole percent: 1 shared file in a union of 3 gives 33.
        return (int) Math.round(inter * 100.0 / union);
    }

    /** Forget a single player's stored fingerprint (admin tool). */
    public static void forget(UUID uuid) {
        load();
        // A save is queued only when a profile was actually removed.
        if (profiles.remove(uuid) != null) {
            WorkerPool.submit(AltDetector::save);
        }
    }

    /** How many distinct players have a stored fingerprint. */
    public static int knownProfiles() {
        load();
        return profiles.size();
    }

    /** Human-readable baseline summary. */
    public static String describeBaseline() {
        load();
        if (profiles.size() < MIN_PROFILES_FOR_BASELINE) {
            return "Not enough profiles yet (" + profiles.size() + "/" + MIN_PROFILES_FOR_BASELINE + ") — alt detection is idle.";
        }
        // Computed fresh rather than through the cache, so the count reflects the map as it is
        // now.
        Set<String> baseline = computeBaseline();
        return "Modpack baseline: " + baseline.size() + " files shared across " + profiles.size()
                + " players. Only files outside this set are compared.";
    }
}
