/*
 * Routes outbound reputation HTTP calls through one process-wide gate. send first checks a
 * time-based circuit breaker, then waits for a slot in a shared 60-second sliding window, then
 * sorts the response by status code. A 429 or 403 opens the breaker for a server-given or fixed
 * time. 5xx responses and thrown exceptions count toward an exponential backoff that opens it
 * after three in a row. All state is static and shared by every caller and platform: the timestamp
 * deque guarded by the class lock, plus the volatile breaker deadline and failure count.
 */
package com.cysalin.clientaudit.reputation;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Shared guardrail for <b>all</b> outbound reputation-API traffic.
 *
 * <p>Every request goes through one rolling per-minute budget ({@code apiRequestsPerMinute}), shared
 * by all platforms. A 429, a 403, or repeated transport/5xx errors trip a circuit breaker that pauses
 * <em>all</em> lookups for a while instead of hammering a failing API.
 */
public final class ApiThrottle {

    private ApiThrottle() {}

    /** Timestamps (epoch ms) of every request sent in the rolling window, guarded by the class lock. */
    private static final Deque<Long> RECENT = new ArrayDeque<>();

    /** Epoch-ms instant before which no request may be sent (circuit breaker). 0 = not blocked. */
    private static volatile long blockedUntilMs = 0L;

    /** Consecutive hard failures, used to grow the backoff. Reset on any success. */
    private static volatile int consecutiveFailures = 0;

    /** Cap how long a single backoff can last so we still recover if an API comes back. */
    private static final int MAX_BACKOFF_MINUTES = 30;

    /**
     * Send {@code request} through the shared throttle. Blocks until a rolling-minute slot is free,
     * sends it, and inspects the response for rate-limit signals.
     *
     * @return the response on success, or empty if it was rate-limited/failed (the caller should
     *         treat empty as "no data" and move on).
     */
    public static Optional<HttpResponse<String>> send(HttpClient http, HttpRequest request, String platform) {
        // Hard circuit: if we recently got 429'd / had a server error, don't hit the API at all.
        if (isCircuitOpen()) return Optional.empty();

        // The slot is claimed before the request goes out, and it stays counted for 60 seconds
        // even if the call then fails or returns an error status. An interrupted wait sends
        // nothing.
        if (!acquireSlot()) return Optional.empty();

        try {
            // This is a blocking call on the caller's thread, and the string body handler buffers
            // the whole response body.
            HttpResponse<String> res = http.send(request, HttpResponse.BodyHandlers.ofString());
            int code = res.statusCode();

            // A 429 is handled apart from other failures: it sets the breaker from Retry-After and
            // leaves consecutiveFailures unchanged.
            if (code == 429) {
                handleTooManyRequests(res, platform);
                return Optional.empty();
            }
            if (code == 403) {
                // Usually a bad API key: pause lookups for 30 minutes.
                openCircuit(30 * 60_000L);
                System.err.println("[X-SHIELD] " + platform + " returned 403 - check your API key. Pausing lookups.");
                return Optional.empty();
            }
            // Integer division groups every status from 500 to 599; for example 503 / 100 == 5.
            if (code / 100 == 5) {
                registerFailure(platform, "HTTP " + code);
                return Optional.empty();
            }

            // Healthy response: reset backoff, note any remaining-quota hint, give it to the caller.
            consecutiveFailures = 0;
            warnIfBudgetLow(res, platform);
            return Optional.of(res);

        } catch (Exception e) {
            // Any thrown exception, such as a connection or timeout failure, counts as one
            // failure, the same as a 5xx.
            registerFailure(platform, e.getMessage());
            return Optional.empty();
        }
    }

    // ── Rolling-window budget ────────────────────────────────────────────────

    /**
     * Block until we are under the per-minute cap, then claim a slot, so no more than
     * {@code apiRequestsPerMinute} requests are sent in any rolling 60-second window.
     * Returns false, without a slot, if the thread is interrupted.
     */
    private static synchronized boolean acquireSlot() {
        // The cap is read once per call, so a config change takes effect on the next acquisition.
        final int perMinute = AntiXrayConfig.getApiRequestsPerMinute();
        while (true) {
            long now = System.currentTimeMillis();
            // Drop timestamps that have aged out of the 60s window.
            while (!RECENT.isEmpty() && now - RECENT.peekFirst() > 60_000L) RECENT.pollFirst();

            if (RECENT.size() < perMinute) {
                RECENT.addLast(now);
                return true;
            }
            // Window is full — sleep until the oldest request ages out, then re-check.
            long waitMs = 60_000L - (now - RECENT.peekFirst()) + 50L;
            // Example with a cap of 30 and an oldest stamp 20,000 ms old: waitMs = 60,000 − 20,000
            // + 50 = 40,050 ms. The extra 50 ms puts that stamp past the strict > 60,000 cutoff on
            // the next pass. Waiting on the class lock releases it meanwhile, so describe and the
            // breaker are not held up; other callers re-check the window the same way.
            try { ApiThrottle.class.wait(Math.max(50L, waitMs)); } catch (InterruptedException ie) {
                // Restores the interrupt flag so the caller can see it; no timestamp is added in
                // this case.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // ── Backoff / circuit breaker ───────────────────────────────────────────

    /** 429 handling — honour a {@code Retry-After} header in seconds if present, else back off a minute. */
    private static void handleTooManyRequests(HttpResponse<String> res, String platform) {
        // Only a plain number of seconds is read, so "120" gives 120,000 ms. Any other form fails
        // to parse and falls back to 60,000 ms, as does a missing header.
        long waitMs = res.headers().firstValue("Retry-After").map(v -> {
            try { return Long.parseLong(v.trim()) * 1000L; } catch (NumberFormatException e) { return 60_000L; }
        }).orElse(60_000L);
        openCircuit(waitMs);
        System.err.println("[X-SHIELD] " + platform + " rate limit hit (429). Pausing lookups for "
                + (waitMs / 1000) + "s. Lower 'apiRequestsPerMinute' if this keeps happening.");
    }

    /**
     * Exponential backoff for repeated transport/5xx errors, capped to MAX_BACKOFF_MINUTES.
     * Synchronized, so failures on several threads at once are all counted.
     */
    private static synchronized void registerFailure(String platform, String detail) {
        // Only a healthy response in send resets this counter; a 429 or 403 leaves it unchanged.
        consecutiveFailures++;
        // Start backing off once we have 3+ failures in a row (avoid one-off blips).
        if (consecutiveFailures >= 3) {
            // The backoff is 2^n seconds with n capped at 10. Three failures give 8 s, four give
            // 16 s, and ten or more give 1,024 s, which stays under the 30-minute cap.
            long backoff = Math.min(
                    (long) Math.pow(2, Math.min(consecutiveFailures, 10)) * 1000L,
                    MAX_BACKOFF_MINUTES * 60_000L);
            openCircuit(backoff);
            System.err.println("[X-SHIELD] " + platform + " failing repeatedly (" + detail
                    + "). Backing off " + (backoff / 1000) + "s.");
        }
    }

    private static synchronized void openCircuit(long durationMs) {
        // An opening can extend the pause but never shorten a longer one already set, such as the
        // 30 minutes after a 403.
        blockedUntilMs = Math.max(blockedUntilMs, System.currentTimeMillis() + durationMs);
    }

    private static boolean isCircuitOpen() {
        // This turns false by itself once the deadline passes; nothing has to close the breaker
        // explicitly.
        return System.currentTimeMillis() < blockedUntilMs;
    }

    /** If the provider advertises a remaining-quota header and it's nearly spent, warn. */
    private static void warnIfBudgetLow(HttpResponse<String> res, String platform) {
        res.headers().firstValue("X-Ratelimit-Remaining").ifPresent(v -> {
            try {
                int remaining = Integer.parseInt(v.trim());
                // Fewer than 20 remaining only logs a warning; the local budget and the breaker
                // are not changed.
                if (remaining < 20) {
                    System.err.println("[X-SHIELD] " + platform + " rate limit budget low: "
                            + remaining + " left this minute.");
                }
            } catch (NumberFormatException ignored) { /* header format unknown — ignore */ }
        });
    }

    // ── Diagnostics ─────────────────────────────────────────────────────────

    /** Human-readable snapshot of current throttle state. */
    public static String describe() {
        long now = System.currentTimeMillis();
        // Pruning happens under the same lock acquireSlot uses, because ArrayDeque is not
        // thread-safe; the count is read under it too.
        int used;
        synchronized (ApiThrottle.class) {
            while (!RECENT.isEmpty() && now - RECENT.peekFirst() > 60_000L) RECENT.pollFirst();
            used = RECENT.size();
        }
        if (isCircuitOpen()) {
            // The remaining pause is shown in whole seconds, rounded down by integer division.
            return "PAUSED for " + ((blockedUntilMs - now) / 1000) + "s (rate limited or failing)";
        }
        return used + "/" + AntiXrayConfig.getApiRequestsPerMinute() + " requests used in the last minute";
    }
}
