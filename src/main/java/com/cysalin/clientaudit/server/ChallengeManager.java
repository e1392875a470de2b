/*
 * Placeholder until issue 4 fills it. It will send heartbeat, rescan and file-slice challenges
 * and match their replies; for now it keeps no state, sends nothing and matches no nonce, so
 * every challenge reply is treated as unsolicited.
 */
package com.cysalin.clientaudit.server;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class ChallengeManager {

    private ChallengeManager() {}

    /** A challenge a reply answered, as the reply checks read it. */
    public record Pending(boolean requiresFreshScan, long requiredGeneration, boolean isSlice,
                          String targetSha256, int offset, int length) {}

    public static void onServerTick(MinecraftServer server) {}

    /** The pending challenge with this nonce, removed; null when none matches. */
    public static Pending consume(UUID uuid, long nonce) {
        return null;
    }

    public static void recordReport(UUID uuid, long scanGeneration, String snapshotId) {}

    /** The snapshot id of the player's last full report, or null. */
    public static String knownSnapshot(UUID uuid) {
        return null;
    }

    public static void requestSoon(UUID uuid, long delayMs) {}

    public static void clearStale(UUID uuid) {}

    /** Whether the stale answers in a row have reached the configured limit. */
    public static boolean recordStaleAnswer(UUID uuid) {
        return false;
    }
}
