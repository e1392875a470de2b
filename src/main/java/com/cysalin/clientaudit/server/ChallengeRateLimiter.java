/*
 * Accounts for challenge replies per player, in one-minute windows. A reply whose nonce matched a
 * pending challenge is processed while the player is within the reply budget; past it the reply is
 * dropped, so no client can make the server re-run detection faster than it asks. A reply whose
 * nonce matched nothing is dropped, and a run of them within a minute counts as abuse, which the
 * caller answers with a disconnect. Replies bypass the payload rate limiter, which is why they
 * need a limit of their own.
 */
package com.cysalin.clientaudit.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChallengeRateLimiter {

    private ChallengeRateLimiter() {}

    /** OK: process the reply. DROP: ignore it. ABUSE: ignore it and disconnect. */
    public enum Verdict { OK, DROP, ABUSE }

    private static final long WINDOW_MS = 60_000L;
    /**
     * Matched replies per window. The soonest re-check the server schedules is two seconds away,
     * so an honest client cannot reach 30 answers a minute.
     */
    private static final int REPLY_BUDGET = 30;
    /**
     * Invalid nonces per window that count as abuse. An honest client sends one only when its
     * answer arrives after the challenge expired, which a slow disk can cause now and then but not
     * ten times in one minute.
     */
    private static final int INVALID_LIMIT = 10;
    /** A player silent this long is forgotten; nothing tells this class when a player leaves. */
    private static final long IDLE_MS = 10 * 60_000L;
    private static final long PRUNE_EVERY_MS = 60_000L;

    private record State(long windowStart, int replies, int invalid, long lastSeen) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    private static volatile long lastPrune = now();

    /** Counts one reply and says what to do with it. */
    public static Verdict record(UUID uuid, boolean nonceMatched) {
        if (uuid == null) return Verdict.DROP;
        long now = now();
        pruneIfDue(now);
        State s = STATES.compute(uuid, (k, old) -> {
            // A new window starts both counters from zero.
            boolean fresh = old == null || now - old.windowStart() >= WINDOW_MS;
            long start = fresh ? now : old.windowStart();
            int replies = fresh ? 0 : old.replies();
            int invalid = fresh ? 0 : old.invalid();
            return nonceMatched
                    ? new State(start, replies + 1, invalid, now)
                    : new State(start, replies, invalid + 1, now);
        });
        if (!nonceMatched) return s.invalid() >= INVALID_LIMIT ? Verdict.ABUSE : Verdict.DROP;
        return s.replies() > REPLY_BUDGET ? Verdict.DROP : Verdict.OK;
    }

    private static void pruneIfDue(long now) {
        // At most one sweep a minute keeps the map to recent senders without a sweep per reply.
        if (now - lastPrune < PRUNE_EVERY_MS) return;
        lastPrune = now;
        STATES.values().removeIf(s -> now - s.lastSeen() >= IDLE_MS);
    }

    /** Monotonic milliseconds, so a wall-clock change cannot reset or stretch a window. */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}
