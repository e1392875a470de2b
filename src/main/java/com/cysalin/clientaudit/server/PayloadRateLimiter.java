/*
 * Limits unsolicited audit reports (those that answer no challenge) per player. allow accepts one
 * report per network.minSecondsBetweenPayloads and counts every report it refuses; isAbusive tells
 * the caller to disconnect once a player has been refused too often within a minute. State is kept
 * in one concurrent map keyed by UUID; clear drops a player's state at logout, so the next
 * session's login report is judged, and idle players are pruned as it goes.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadRateLimiter {

    private PayloadRateLimiter() {}

    /**
     * Refusals within one window that count as abuse. An honest client sends one report at login
     * and one per resource-pack change, so even a burst of pack toggling stays far below this.
     */
    private static final int ABUSE_REJECTS = 20;
    private static final long WINDOW_MS = 60_000L;
    /** A player silent this long is forgotten; a later packet starts from a clean slate. */
    private static final long IDLE_MS = 10 * 60_000L;
    private static final long PRUNE_EVERY_MS = 60_000L;

    /**
     * A state is only created by an accepted report, so a player's first report always passes.
     * rejected counts refusals since windowStart.
     */
    private record State(long lastAccepted, long windowStart, int rejected, long lastSeen) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    private static volatile long lastPrune = now();

    /** True when the report may be processed; a refused report is counted toward abuse. */
    public static boolean allow(UUID uuid) {
        if (uuid == null) return false;
        long now = now();
        pruneIfDue(now);
        long minMs = AntiXrayConfig.getMinSecondsBetweenPayloads() * 1000L;
        boolean[] accepted = new boolean[1];
        STATES.compute(uuid, (k, s) -> {
            if (s == null || now - s.lastAccepted() >= minMs) {
                accepted[0] = true;
                // Refusals in the current window are kept, so alternating one accepted and many
                // refused packets still adds up to abuse.
                return s == null ? new State(now, now, 0, now)
                        : new State(now, s.windowStart(), s.rejected(), now);
            }
            boolean windowOver = now - s.windowStart() >= WINDOW_MS;
            return new State(s.lastAccepted(), windowOver ? now : s.windowStart(),
                    windowOver ? 1 : s.rejected() + 1, now);
        });
        return accepted[0];
    }

    /** Forgets the player, called at logout. */
    public static void clear(UUID uuid) {
        STATES.remove(uuid);
    }

    /** True once the player was refused ABUSE_REJECTS times within the current minute. */
    public static boolean isAbusive(UUID uuid) {
        if (uuid == null) return false;
        State s = STATES.get(uuid);
        return s != null && now() - s.windowStart() < WINDOW_MS && s.rejected() >= ABUSE_REJECTS;
    }

    private static void pruneIfDue(long now) {
        // At most one sweep a minute, so the map stays as small as the set of recent senders
        // without a sweep on every packet.
        if (now - lastPrune < PRUNE_EVERY_MS) return;
        lastPrune = now;
        STATES.values().removeIf(s -> now - s.lastSeen() >= IDLE_MS);
    }

    /** Monotonic milliseconds: a wall-clock change must neither open nor close the limit. */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}
