/*
 * Spaces out Discord alerts per player by discord.cooldownSeconds, so a player who is flagged on
 * every heartbeat does not flood the channel. Only a sent alert starts the cooldown; 0 turns it
 * off. The times of the last alerts are kept in memory only, so a restart clears every cooldown.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DiscordCooldownManager {

    private DiscordCooldownManager() {}

    /** When each player's last alert went out, in monotonic milliseconds. */
    private static final Map<UUID, Long> LAST_SENT = new ConcurrentHashMap<>();

    /** True while the player's last alert is more recent than the configured cooldown. */
    public static boolean isOnCooldown(UUID uuid) {
        if (uuid == null) return false;
        long cooldownMs = AntiXrayConfig.getDiscordCooldownMs();
        if (cooldownMs <= 0) return false;
        Long last = LAST_SENT.get(uuid);
        return last != null && now() - last < cooldownMs;
    }

    /** Starts the player's cooldown now. */
    public static void markSent(UUID uuid) {
        if (uuid == null) return;
        long now = now();
        // Alerts are rare, so sweeping out the expired entries on each one keeps the map to the
        // players still cooling down at no noticeable cost.
        long cooldownMs = AntiXrayConfig.getDiscordCooldownMs();
        LAST_SENT.values().removeIf(t -> now - t >= cooldownMs);
        LAST_SENT.put(uuid, now);
    }

    /** Monotonic milliseconds, so a wall-clock change cannot lift or stretch a cooldown. */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}
