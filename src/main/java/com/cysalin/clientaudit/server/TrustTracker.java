/*
 * Keeps an in-memory trust score from 0 to MAX_TRUST for each online player, together with the
 * reasons for their penalties. onJoin resets a player to full trust and onLeave drops them, so
 * nothing survives a reconnect. The stored score changes only on a penalty; each read adds one
 * point for every RECOVERY_INTERVAL_MS since the last change. intervalFactor and isSuspect then
 * work from that recovered value.
 */
package com.cysalin.clientaudit.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player trust score. Penalties lower it, and it recovers over time with no new findings.
 * Lower trust shortens the anti-xray check interval.
 */
public final class TrustTracker {

    public static final int MAX_TRUST = 100;

    private TrustTracker() {}

    /**
     * lastChange is the time of the join or the last penalty; recovery is measured from it, so
     * each penalty restarts the recovery clock.
     */
    private record State(int trust, List<String> reasons, long lastChange) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /** Trust recovers by one point per interval with no new findings. */
    private static final long RECOVERY_INTERVAL_MS = 5 * 60 * 1000L;

    public static void onJoin(UUID uuid) {
        STATES.put(uuid, new State(MAX_TRUST, new ArrayList<>(), System.currentTimeMillis()));
    }

    public static void onLeave(UUID uuid) {
        STATES.remove(uuid);
    }

    public static int trustOf(UUID uuid) {
        return current(STATES.get(uuid));
    }

    /** Apply passive recovery, then cap. Must be applied on every read or recovery never shows. */
    private static int current(State s) {
        // Players who are not tracked read as fully trusted. Example: a stored trust of 40 with 17
        // minutes since the last change gives 40 + 3 = 43.
        if (s == null) return MAX_TRUST;
        long elapsed = System.currentTimeMillis() - s.lastChange();
        int recovered = (int) (elapsed / RECOVERY_INTERVAL_MS);
        return Math.min(MAX_TRUST, s.trust() + recovered);
    }

    /** Lower trust by the given points, recording the reason (at most 20 reasons are kept). */
    public static void penalise(UUID uuid, int points, String reason) {
        if (points <= 0) return;
        STATES.compute(uuid, (k, s) -> {
            int base = current(s);
            // Penalising a player who is not tracked creates a state that starts from full trust
            // and stays until onLeave.
            List<String> reasons = s == null ? new ArrayList<>() : new ArrayList<>(s.reasons());
            // Reasons beyond the 20th are dropped, not rotated, so the earliest reasons are the
            // ones kept.
            if (reason != null && !reason.isEmpty() && reasons.size() < 20) reasons.add(reason);
            // Recovered points are folded into the stored value here and the result is floored at
            // 0: an effective 90 minus 30 points stores 60 with a fresh timestamp.
            return new State(Math.max(0, base - points), reasons, System.currentTimeMillis());
        });
    }

    /** Why this player's trust was lowered, for staff. Empty when not tracked or never penalised. */
    public static List<String> reasons(UUID uuid) {
        State s = STATES.get(uuid);
        return s == null ? List.of() : List.copyOf(s.reasons());
    }

    /**
     * Multiplier applied to the anti-xray check interval: 1.0 for trusted players, down to 0.25 for the
     * least trusted, whose checks then run more often.
     */
    public static double intervalFactor(UUID uuid) {
        int trust = trustOf(uuid);
        // Each band includes its lower bound: trust 80 gives 1.0, 65 gives 0.75, and 19 gives
        // 0.25.
        if (trust >= 80) return 1.0;
        if (trust >= 60) return 0.75;
        if (trust >= 40) return 0.5;
        if (trust >= 20) return 0.35;
        return 0.25;
    }

    /** Whether trust has fallen below 60. */
    public static boolean isSuspect(UUID uuid) {
        return trustOf(uuid) < 60;
    }

    /** One-line summary for the command output. */
    public static String describe(UUID uuid) {
        int trust = trustOf(uuid);
        List<String> reasons = reasons(uuid);
        StringBuilder sb = new StringBuilder("trust " + trust + "/" + MAX_TRUST);
        if (!reasons.isEmpty()) {
            // Only the last three stored reasons are shown.
            sb.append(" (").append(String.join("; ", reasons.subList(Math.max(0, reasons.size() - 3),
                    reasons.size()))).append(')');
        }
        return sb.toString();
    }
}
