/*
 * Answers a server challenge away from the networking thread. The challenge's token salt is stored
 * first, so the report built next carries the matching token state. The challenge type then
 * selects a ClientScanner call: a rescan, a slice hash, or a forced inventory. The finished
 * AuditPayload is handed to the client thread, which sends it only if a connection still exists at
 * that moment.
 */
package com.cysalin.clientaudit.client;

import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.network.ChallengePayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles the server's challenge on the client ({@code handleChallenge}).
 *
 * <p>Challenge types:
 * <ul>
 *   <li>0 / 1: rescan (everything / resource and shader packs only) within the
 *       server's time budget, then report</li>
 *   <li>2: hash the requested slice of a previously reported file and put the
 *       digest in {@code sliceDigest}</li>
 *   <li>3: make sure a scan exists, then send the full inventory</li>
 * </ul>
 * Any other type is answered with a plain report. The reply always carries the
 * nonce; the full inventory is only attached when the snapshot changed or it
 * was forced.
 *
 * <p>Errors are caught and reported via stderr.
 */
public final class ClientPayloadHandler {

    /** Part of the server's time budget kept free for building and sending the reply. */
    private static final long BUDGET_RESERVE_MS = 1200L;

    private ClientPayloadHandler() {}

    /**
     * {@code handleChallenge} - called on the networking thread.
     * Heavy work runs on a virtual thread; the reply is scheduled onto the
     * main client thread.
     */
    public static void handleChallenge(final ChallengePayload payload, final IPayloadContext context) {
        Thread.ofVirtual().name("xshield-challenge").start(() -> {
            try {
                // This must run before buildAnswer, because buildReport reads
                // ClientToken.current() and requested(). A missing or short salt clears the token
                // request for this reply.
                ClientToken.onServerRequest(payload.tokenSalt());

                send(buildAnswer(payload));
            } catch (final Throwable t) {
                System.err.println("[X-SHIELD] Challenge handling failed: " + t);
            }
        });
    }

    private static AuditPayload buildAnswer(final ChallengePayload c) {
        // For example, a budgetMs of 5000 gives 3800 ms, while 1000 gives -200, which is clamped
        // to 500. The floor keeps the value positive, so refreshAndWait uses a timed tryLock; a
        // value of zero or less would make it wait for the lock without limit.
        final long budget = Math.max(500L, c.budgetMs() - BUDGET_RESERVE_MS);
        switch (c.challengeType()) {
            case ChallengePayload.TYPE_FRESH_SCAN:
            case ChallengePayload.TYPE_PACK_RESCAN: {
                // 1 = packs only, mods are reused from the last complete scan.
                final boolean packsOnly = c.challengeType() == ChallengePayload.TYPE_PACK_RESCAN;
                // The returned generation is ignored. If the lock is not obtained within the
                // budget or the scan fails, the report is built from the snapshot already
                // published.
                ClientScanner.refreshAndWait(packsOnly, budget);
                return ClientScanner.buildReport(c.nonce(), "", false);
            }
            case ChallengePayload.TYPE_FILE_SLICE: {
                // Hash the requested slice of a file named by its hash. Paths never travel:
                // the file is looked up by the hash from my own snapshot.
                String digest = ClientScanner.readSlice(c.targetSha256(), c.offset(), c.length());
                // no scan triggered for an offset read: just report it.
                return ClientScanner.buildReport(c.nonce(), digest, false);
            }
            case ChallengePayload.TYPE_FULL_REPORT:
                // Forced full inventory; scan first if no scan has completed yet.
                if (!ClientScanner.isScanComplete()) {
                    // A completed scan is not repeated here; its existing snapshot is sent in
                    // full.
                    ClientScanner.refreshAndWait(false, budget);
                }
                return ClientScanner.buildReport(c.nonce(), "", true);
            default:
                // Unknown types get an ordinary report, which is hash-only when the snapshot
                // matches the last one sent in full.
                return ClientScanner.buildReport(c.nonce(), "", false);
        }
    }

    private static void send(final AuditPayload reply) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        // The connection is checked when the task runs, not when it is queued, because the player
        // may have disconnected while the scan was running.
        mc.execute(() -> {
            if (mc.getConnection() == null) {
                return;
            }
            try {
                PacketDistributor.sendToServer(reply);
            } catch (final Throwable t) {
                System.err.println("[X-SHIELD] Could not send audit report: " + t);
            }
        });
    }
}
