/*
 * Keeps five running counters for scans, files, players, detections and enforcement actions,
 * stored in config/xshield/stats.txt as key=value lines. Every public method calls load() first,
 * so the file is read once on first use no matter which method runs first; save() writes all five
 * counters back. presenceLines() and report() combine these counters with sizes from
 * ReputationCache, HashBlacklist and AltDetector into display text.
 */
package com.cysalin.clientaudit.antixray.logging;

import com.cysalin.clientaudit.detect.AltDetector;
import com.cysalin.clientaudit.detect.HashBlacklist;
import com.cysalin.clientaudit.reputation.ReputationCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.neoforged.fml.loading.FMLPaths;

public final class AuditStats {

    private AuditStats() {}

    // Resolved on each use.
    private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("stats.txt"); }

    /**
     * AtomicLong lets the record methods add from any thread without locking; only load and save
     * are synchronized.
     */
    private static final AtomicLong filesChecked   = new AtomicLong();
    private static final AtomicLong scansCompleted = new AtomicLong();
    private static final AtomicLong threatsFound   = new AtomicLong();
    private static final AtomicLong playersSeen    = new AtomicLong();
    private static final AtomicLong actionsTaken   = new AtomicLong();

    /**
     * The flag is set before the file is read, so a failed or partial read is never retried and
     * the counters keep whatever was parsed up to that point.
     */
    private static volatile boolean loaded = false;

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            for (String line : Files.readAllLines(file())) {
                // The split limit of 2 keeps everything after the first '='; "a=5=6" gives value
                // "5=6", which fails to parse and is skipped.
                String[] kv = line.split("=", 2);
                if (kv.length != 2) continue;
                long v;
                try { v = Long.parseLong(kv[1].trim()); }
                catch (NumberFormatException e) { continue; }
                // Unknown keys fall through to the default case, and a counter missing from the
                // file stays at 0.
                switch (kv[0].trim()) {
                    case "filesChecked"   -> filesChecked.set(v);
                    case "scansCompleted" -> scansCompleted.set(v);
                    case "threatsFound"   -> threatsFound.set(v);
                    case "playersSeen"    -> playersSeen.set(v);
                    case "actionsTaken"   -> actionsTaken.set(v);
                    default -> {}
                }
            }
        } catch (Exception ignored) {}
    }

    public static synchronized void save() {
        try {
            // Creates the xshield folder on the first save and rewrites the whole file; any error
            // is swallowed, so callers are never interrupted by a failed save.
            Files.createDirectories(file().getParent());
            Files.writeString(file(),
                    "filesChecked="   + filesChecked.get()   + System.lineSeparator() +
                    "scansCompleted=" + scansCompleted.get() + System.lineSeparator() +
                    "threatsFound="   + threatsFound.get()   + System.lineSeparator() +
                    "playersSeen="    + playersSeen.get()    + System.lineSeparator() +
                    "actionsTaken="   + actionsTaken.get()   + System.lineSeparator());
        } catch (Exception ignored) {}
    }

    public static void recordScan(int fileCount) {
        // load() runs before the increment because load sets counters with set(); if it ran later,
        // it would overwrite increments made in memory with the file's values.
        load();
        filesChecked.addAndGet(fileCount);
        scansCompleted.incrementAndGet();
    }
    public static void recordThreat() { load(); threatsFound.incrementAndGet(); }
    public static void recordPlayer() { load(); playersSeen.incrementAndGet(); }
    public static void recordAction() { load(); actionsTaken.incrementAndGet(); }

    public static long getFilesChecked()   { load(); return filesChecked.get(); }
    public static long getScansCompleted() { load(); return scansCompleted.get(); }
    public static long getThreatsFound()   { load(); return threatsFound.get(); }
    public static long getPlayersSeen()    { load(); return playersSeen.get(); }
    public static long getActionsTaken()   { load(); return actionsTaken.get(); }

    /**
     * Short status lines with abbreviated counts. Files verified and client
     * scans are always listed; the other figures only when nonzero.
     */
    public static List<String> presenceLines() {
        load();
        List<String> out = new ArrayList<>();
        // Files verified and client scans are added without a zero check, so both lines always
        // appear.
        out.add(format(filesChecked.get()) + " files verified");
        out.add(format(scansCompleted.get()) + " client scans");
        long threats = threatsFound.get();
        if (threats > 0) out.add(format(threats) + " detections");
        long known = ReputationCache.size();
        if (known > 0) out.add(format(known) + " files in reputation cache");
        int blacklist = HashBlacklist.size();
        if (blacklist > 0) out.add(format(blacklist) + " known bad hashes");
        int profiles = AltDetector.knownProfiles();
        if (profiles > 0) out.add(format(profiles) + " client profiles");
        long actions = actionsTaken.get();
        if (actions > 0) out.add(format(actions) + " enforcement actions");
        if (out.isEmpty()) out.add("standing by");
        return out;
    }

    // Shortens large counts, e.g. 1.5k or 2M.
    private static String format(long n) {
        // Worked values: 999 gives "999", 1500 gives "1.5k", 1000 gives "1.0k" and then "1k", and
        // 2,000,000 gives "2.0M" and then "2M".
        if (n < 1000) return Long.toString(n);
        if (n < 1_000_000) return String.format("%.1fk", n / 1000.0).replace(".0k", "k");
        return String.format("%.1fM", n / 1_000_000.0).replace(".0M", "M");
    }

    /**
     * Unlike presenceLines, every figure is listed in full with no abbreviation, and zero counts
     * are included.
     */
    public static List<String> report() {
        load();
        List<String> out = new ArrayList<>();
        out.add("Files verified      : " + filesChecked.get());
        out.add("Client scans        : " + scansCompleted.get());
        out.add("Player sessions     : " + playersSeen.get());
        out.add("Detections          : " + threatsFound.get());
        out.add("Enforcement actions : " + actionsTaken.get());
        out.add("Reputation cache    : " + ReputationCache.size() + " files");
        out.add("Blacklist hashes    : " + HashBlacklist.size());
        out.add("Client profiles     : " + AltDetector.knownProfiles());
        return out;
    }
}
