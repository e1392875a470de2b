/*
 * Classifies each client's reported digest for a file slice by comparing it with a first-come
 * reference digest kept per slice and with what the same player reported before. record() is the
 * only method that writes: it checks and updates PER_PLAYER first, then prunes REFERENCES and
 * consults or updates it. confirmations() and size() read the reference map, and clearPlayer()
 * discards one player's stored reports.
 */
package com.cysalin.clientaudit.server;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the digest clients report for a file slice, identified by
 * (sha256, offset, length), and compares each new report against the first
 * report seen for that slice and against the reporting player's own earlier
 * report.
 */
public final class SliceConsensus {

    /**
     * Cap on REFERENCES entries; prune() does nothing until this is exceeded, and PER_PLAYER has
     * no such cap.
     */
    private static final int MAX_ENTRIES = 8192;

    private SliceConsensus() {}

    /**
     * The same file hash with a different offset or length is a separate slice with its own
     * reference.
     */
    private record Key(String sha256, int offset, int length) {}

    /**
     * Reference digest for a slice. {@code confirmations} counts later reports that
     * matched {@code digest}; {@code disputed} is set once a report disagreed before
     * any confirmation existed. {@code author} set the reference, and cannot confirm it, not even
     * after a rejoin has cleared its own earlier reports.
     */
    private record Reference(String digest, int confirmations, boolean disputed, long lastSeen, UUID author) {}

    /**
     * Shared by all callers; each value is replaced as a whole on update because Reference is
     * immutable.
     */
    private static final Map<Key, Reference> REFERENCES = new ConcurrentHashMap<>();

    /** What each player claimed, so a re-report can be checked against itself. */
    private static final Map<UUID, Map<Key, String>> PER_PLAYER = new ConcurrentHashMap<>();

    public enum Verdict {
        /** Matches the reference digest, or is the first report for the slice. */
        OK,
        /** This player already reported a different digest for the same slice. */
        SELF_CONTRADICTION,
        /** Disagrees with a reference that at least one other report has confirmed. */
        MISMATCH,
        /** Disagrees with a reference that has not been confirmed yet. */
        DISPUTED,
        /** No digest, or not a 64-character hash. */
        NO_ANSWER
    }

    /**
     * Record one client's {@code slice_result} and say what it means.
     *
     * The first report for a slice becomes the reference and is accepted on its
     * own; every later report is compared against it. Synchronized, since each report reads a
     * reference and then replaces it.
     */
    public static synchronized Verdict record(UUID player, String sha256, int offset, int length, String digest) {
        // Empty or malformed digests return before any map is touched, so they never become a
        // reference or overwrite a player's earlier report.
        if (digest == null || digest.isEmpty()) {
            return Verdict.NO_ANSWER;
        }
        if (!PayloadValidator.isHash(digest, 64)) {
            return Verdict.NO_ANSWER;
        }

        Key key = new Key(sha256, offset, length);
        long now = System.currentTimeMillis();

        Map<Key, String> own = PER_PLAYER.computeIfAbsent(player, k -> new ConcurrentHashMap<>());
        // put stores the new digest even when it contradicts, so a third report from this player
        // is compared with the second, not the first.
        String previous = own.put(key, digest);
        if (previous != null && !previous.equals(digest)) {
            return Verdict.SELF_CONTRADICTION;
        }

        // Reached only after the per-player check passes, so a self-contradiction never triggers
        // pruning.
        prune();

        Reference ref = REFERENCES.get(key);
        if (ref == null) {
            // Example: A reports X, giving reference X with 0 confirmations; B reports X, giving 1
            // and OK; C then reports Y and gets MISMATCH. Had C reported Y before B, C would get
            // DISPUTED.
            REFERENCES.put(key, new Reference(digest, 0, false, now, player));
            return Verdict.OK;
        }

        if (ref.digest().equals(digest)) {
            // Refreshing lastSeen keeps active slices out of the six-hour pruning pass; the
            // disputed flag is carried over unchanged.
            // A repeat of this player's own answer is no confirmation by another client.
            boolean confirms = previous == null && !player.equals(ref.author());
            int confirmations = ref.confirmations() + (confirms ? 1 : 0);
            REFERENCES.put(key, new Reference(digest, confirmations, ref.disputed(), now, ref.author()));
            return Verdict.OK;
        }

        // Disagreement. If other reports have already confirmed the reference, this
        // one is out of step with them. If not, it cannot yet be told which is right,
        // so the reference is kept and marked disputed.
        if (ref.confirmations() >= 1) {
            return Verdict.MISMATCH;
        }

        // A disputing report never replaces the reference digest; it only sets the flag, so a
        // later report matching the first one can still confirm it.
        REFERENCES.put(key, new Reference(ref.digest(), ref.confirmations(), true, now, ref.author()));
        return Verdict.DISPUTED;
    }

    /** How many other clients have independently produced this digest for this slice. */
    public static int confirmations(String sha256, int offset, int length) {
        Reference r = REFERENCES.get(new Key(sha256, offset, length));
        return r == null ? 0 : r.confirmations();
    }

    public static void clearPlayer(UUID player) {
        PER_PLAYER.remove(player);
    }

    public static int size() {
        return REFERENCES.size();
    }

    /** Bound memory. Once over the limit, drops entries not seen for six hours, then any others. */
    private static void prune() {
        if (REFERENCES.size() <= MAX_ENTRIES) {
            return;
        }
        // Six hours is 6 × 3 600 000 = 21 600 000 ms before now.
        long oldestAllowed = System.currentTimeMillis() - 6L * 3_600_000L;
        Iterator<Map.Entry<Key, Reference>> it = REFERENCES.entrySet().iterator();
        // Stops as soon as the size is back at MAX_ENTRIES, so only the stale entries met first in
        // iteration order are removed, not necessarily the oldest.
        while (it.hasNext() && REFERENCES.size() > MAX_ENTRIES) {
            Map.Entry<Key, Reference> e = it.next();
            if (e.getValue().lastSeen() < oldestAllowed) {
                it.remove();
            }
        }
        // Still over: drop entries in iteration order. Losing a reference only means the next report becomes it.
        it = REFERENCES.entrySet().iterator();
        while (it.hasNext() && REFERENCES.size() > MAX_ENTRIES) {
            it.next();
            it.remove();
        }
    }
}
