/*
 * Keeps per-player mining counters in memory and persists them to a JSON file. The counters are
 * total blocks broken, valuable ores broken and how many of those ores were already visible.
 * Recording calls update the shared map through atomic merges and set a dirty flag. load reads the
 * file once, and save rewrites it only while that flag is set. analyse compares a player's ore
 * rate with the rate of everyone else using a binomial deviation and flags them only when that
 * deviation and the share of enclosed ores both reach their thresholds. shouldReport puts a
 * per-player cooldown on repeat reports.
 */
package com.cysalin.clientaudit.antixray.mining;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.util.WorkerPool;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

public final class MiningTracker {

    private MiningTracker() {}

    // Injectable for tests
    private static Path overrideFile = null;

    private static Path file() {
        if (overrideFile != null) return overrideFile;
        // Default location is xshield/mining_stats.json under the loader's config directory.
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("mining_stats.json");
    }

    public static synchronized void setFileForTesting(Path path) {
        overrideFile = path;
        // Clearing the loaded and dirty flags makes the next load read the new path instead of
        // keeping old data.
        STATS.clear();
        loaded = false;
        dirty = false;
    }

    public record Stats(
            long blocks,    // every block broken
            long valuable,  // valuable ores
            long exposed,   // valuables that were already visible when broken
            long lastSeen   // unix ms
    ) {
        /**
         * Each increment returns a new immutable Stats and refreshes lastSeen to the current time.
         */
        public Stats plusBlock() {
            return new Stats(blocks + 1, valuable, exposed, System.currentTimeMillis());
        }

        public Stats plusValuable(boolean wasExposed) {
            return new Stats(blocks, valuable + 1, exposed + (wasExposed ? 1 : 0),
                    System.currentTimeMillis());
        }

        public double hiddenRatio() {
            // Share of valuables that were not already visible, e.g. 30 valuable with 3 exposed
            // gives 1 - 0.1 = 0.9; 0 when no valuables are recorded.
            return valuable == 0 ? 0.0 : 1.0 - ((double) exposed / valuable);
        }

        public static Stats empty() {
            return new Stats(0, 0, 0, 0);
        }
    }

    private static final Map<UUID, Stats> STATS = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;
    /**
     * Set by every recording call and cleared only after a successful save, so a failed write is
     * tried again at the next save.
     */
    private static volatile boolean dirty = false;

    // Per-player cooldown between mining reports
    private static final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();
    private static final long REPORT_COOLDOWN_MS = 30L * 60 * 1000; // 30 minutes

    public static void recordBlock(UUID uuid) {
        if (!AntiXrayConfig.isMiningAnalysisEnabled()) return;
        // The merge is atomic per key: a new UUID starts from an empty record with one block, and
        // an existing one is incremented.
        STATS.merge(uuid, Stats.empty().plusBlock(), (old, ignored) -> old.plusBlock());
        // Recording does not call load; only the read, analysis and save paths touch the file.
        dirty = true;
    }

    public static void recordValuable(UUID uuid, boolean wasExposed) {
        if (!AntiXrayConfig.isMiningAnalysisEnabled()) return;
        STATS.merge(uuid, Stats.empty().plusValuable(wasExposed),
                (old, ignored) -> old.plusValuable(wasExposed));
        dirty = true;
    }

    public static Stats statsOf(UUID uuid) {
        load();
        return STATS.getOrDefault(uuid, Stats.empty());
    }

    /** Outcome of the mining analysis for one player. */
    public record Verdict(
            boolean flagged,
            double sigma,           // how many deviations above the server rate
            double hiddenRatio,     // fraction of their valuables that were concealed
            long blocks,
            long valuable,
            String summary
    ) {}

    /**
     * Pure analysis, separated from state so it is testable without a server.
     *
     * @param player      the player's own counters
     * @param allBlocks   blocks broken by everyone, including the player
     * @param allValuable valuables broken by everyone, including the player
     */
    public static Verdict analyse(Stats player, long allBlocks, long allValuable,
                                  long minBlocks, long minOres, double sigmaThreshold,
                                  double hiddenThreshold) {
        long n = player.blocks();
        long k = player.valuable();

        // Players below either minimum are never flagged, whatever their ratio.
        if (n < minBlocks || k < minOres) {
            return new Verdict(false, 0, player.hiddenRatio(), n, k,
                    "not enough data yet (" + n + " blocks, " + k + " ores)");
        }

        // Baseline rate from everyone ELSE, so the player does not hide behind their own stats
        long baseBlocks = Math.max(1, allBlocks - n);
        long baseValuable = Math.max(0, allValuable - k);
        double p = (double) baseValuable / baseBlocks;
        // A rate of 0 or 1 gives zero variance, so no deviation can be measured.
        if (p <= 0.0 || p >= 1.0) {
            return new Verdict(false, 0, player.hiddenRatio(), n, k,
                    "no usable server baseline yet");
        }

        double expected = n * p;
        double sd = Math.sqrt(n * p * (1.0 - p));
        // Example: n = 1000, k = 30, others 100000 blocks and 1000 ores gives p = 0.01, expected =
        // 10, sd = sqrt(9.9) ≈ 3.15, sigma ≈ 6.4.
        double sigma = sd <= 0 ? 0 : (k - expected) / sd;

        double hidden = player.hiddenRatio();
        // Both conditions must hold, so a high ore rate made up mostly of visible ores is not
        // flagged.
        boolean flagged = sigma >= sigmaThreshold && hidden >= hiddenThreshold;

        String summary = String.format(Locale.ROOT,
                "%d valuable ores in %d blocks mined — expected %.1f at the server rate (%.1f sigma above baseline), %.0f%% of them were fully enclosed",
                k, n, expected, sigma, hidden * 100.0);

        return new Verdict(flagged, sigma, hidden, n, k, summary);
    }

    /** Convenience overload reading live config and live server totals. */
    public static Verdict analyse(UUID uuid) {
        load();
        Stats player = statsOf(uuid);
        long allBlocks = 0, allOres = 0;
        for (Stats s : STATS.values()) {
            allBlocks += s.blocks();
            allOres += s.valuable();
        }
        // The totals passed here still include the player; the pure overload subtracts them. The
        // hidden-ratio setting is a percentage, hence the division by 100.
        return analyse(player, allBlocks, allOres,
                AntiXrayConfig.getMiningMinBlocks(),
                AntiXrayConfig.getMiningMinOres(),
                AntiXrayConfig.getMiningSigmaThreshold(),
                AntiXrayConfig.getMiningHiddenRatio() / 100.0);
    }

    /** Whether this player may be reported again under the cooldown, consuming the slot if so. */
    public static boolean shouldReport(UUID uuid) {
        long now = System.currentTimeMillis();
        Long last = lastReport.get(uuid);
        // Within 30 minutes of the last granted report the answer is false and the stored time is
        // left unchanged.
        if (last != null && now - last < REPORT_COOLDOWN_MS) return false;
        // Granting a report records the time, so the next request waits a full cooldown.
        lastReport.put(uuid, now);
        return true;
    }

    public static void clearSession(UUID uuid) {
        // Removing the timestamp lets this player's next flag be reported at once.
        lastReport.remove(uuid);
    }

    // --- persistence ---

    public static synchronized void load() {
        if (loaded) return;
        // Set before reading, so a missing or broken file is not read again until
        // setFileForTesting resets it.
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            for (String key : root.keySet()) {
                JsonObject o = root.getAsJsonObject(key);
                STATS.put(UUID.fromString(key), new Stats(
                        o.get("blocks").getAsLong(),
                        o.get("valuable").getAsLong(),
                        o.get("exposed").getAsLong(),
                        o.has("last") ? o.get("last").getAsLong() : 0L));
            }
        } catch (Exception e) {
            // Any parse error discards every entry read so far, leaving the map empty rather than
            // partly loaded.
            System.err.println("[X-SHIELD] Failed to load mining stats: " + e.getMessage());
            // The next save rewrites the file, so the unreadable one is kept beside it.
            try {
                Files.move(file(), file().resolveSibling(file().getFileName() + ".broken"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
            STATS.clear();
        }
    }

    public static void saveAsync() {
        if (!dirty) return;
        // The dirty check here only avoids queuing needless work; save checks again under the
        // lock.
        WorkerPool.submit(MiningTracker::save);
    }

    public static synchronized void save() {
        if (!dirty) return;
        // Cleared before the map is read, so a change made during the write marks it again.
        dirty = false;
        try {
            // The whole map is rewritten on each save, creating the directory first if needed.
            Files.createDirectories(file().getParent());
            JsonObject root = new JsonObject();
            STATS.forEach((uuid, s) -> {
                JsonObject o = new JsonObject();
                o.addProperty("blocks", s.blocks());
                o.addProperty("valuable", s.valuable());
                o.addProperty("exposed", s.exposed());
                o.addProperty("last", s.lastSeen());
                root.add(uuid.toString(), o);
            });
            Files.writeString(file(), root.toString());
        } catch (Exception e) {
            dirty = true;
            System.err.println("[X-SHIELD] Failed to save mining stats: " + e.getMessage());
        }
    }

    /** Human-readable summary of the server baseline. */
    public static List<String> describeBaseline() {
        load();
        long allBlocks = 0, allOres = 0, allExposed = 0;
        for (Stats s : STATS.values()) {
            allBlocks += s.blocks();
            allOres += s.valuable();
            allExposed += s.exposed();
        }
        List<String> out = new ArrayList<>();
        out.add("Tracked players: " + STATS.size());
        out.add("Blocks mined:    " + allBlocks);
        out.add("Valuable ores:   " + allOres);
        if (allBlocks > 0) {
            // Example: 2000 blocks and 20 ores print 0.0100 ores per block, 1 per 100 blocks; with
            // no ores the second figure is 0.
            out.add(String.format(Locale.ROOT, "Server rate:     %.4f ores per block (1 per %.0f blocks)",
                    (double) allOres / allBlocks,
                    allOres == 0 ? 0.0 : (double) allBlocks / allOres));
        }
        if (allOres > 0) {
            out.add(String.format(Locale.ROOT, "Exposed ores:    %.0f%% were already visible when broken",
                    100.0 * allExposed / allOres));
        }
        return out;
    }

    public static int trackedPlayers() {
        load();
        return STATS.size();
    }
}
