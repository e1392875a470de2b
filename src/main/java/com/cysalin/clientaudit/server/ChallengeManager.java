/*
 * Sends the server's heartbeat challenges and matches their replies. Once a second (every 20th
 * server tick) it gives each online player a next-due time drawn between heartbeat.minSeconds and
 * maxSeconds, scaled by the player's trust when adaptiveFrequency is on, and sends at most
 * maxDispatchPerPass challenges, the longest-due first, one outstanding per player: a fresh scan,
 * a pack rescan, a full report or a file slice, each with a random nonce, the player's last scan
 * generation as the bar a fresh scan must clear, a budget of timeoutSeconds and the token salt.
 * consume hands a reply's challenge back once; a challenge left unanswered past its budget kicks
 * the player, or is reported as a HEARTBEAT warning when kickOnTimeout is off. It also keeps the
 * last reported generation and snapshot, and the count of stale answers in a row. State of
 * players who left is dropped.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.detect.Detection;
import com.cysalin.clientaudit.network.ChallengePayload;
import com.cysalin.clientaudit.scan.FileFingerprint;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ChallengeManager {

    private ChallengeManager() {}

    /** A challenge a reply answered, as the reply checks read it. */
    public record Pending(boolean requiresFreshScan, long requiredGeneration, boolean isSlice,
                          String targetSha256, int offset, int length) {}

    /**
     * Time is counted in server ticks, not wall time: a server that stalls (a world save, a GC
     * pause) also stops handling replies, and must not then time out everyone at once.
     */
    private static final int TICKS_PER_SECOND = 20;
    /** Bytes asked per slice; the same for everybody, as SliceConsensus keys on the length. */
    private static final int SLICE_LENGTH = 4096;
    /**
     * Slice offsets stay put for this long, matching how long SliceConsensus keeps an idle
     * reference, so players challenged hours apart are still compared; then they move on, so an
     * answer cannot be kept ready in advance.
     */
    private static final long SLICE_WINDOW_MS = 6 * 3_600_000L;

    /** The kinds drawn from; a slice, last, only when the player reported a file to slice. */
    private static final int[] KINDS = {ChallengePayload.TYPE_FRESH_SCAN, ChallengePayload.TYPE_PACK_RESCAN,
            ChallengePayload.TYPE_FULL_REPORT, ChallengePayload.TYPE_FILE_SLICE};

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Private to this run, so nobody outside can work out which slices will be asked. */
    private static final long SLICE_SECRET = RANDOM.nextLong();

    /** What is known of one player; challenge fields are unset while nothing is outstanding. */
    private static final class State {
        long nextDue;
        long generation;
        String snapshot;
        int stale;
        Pending pending;
        long nonce;
        long deadline;
        String kind;
    }

    /** Only touched under the class lock; replies and ticks both arrive on the server thread. */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static long tick = 0;

    public static synchronized void onServerTick(MinecraftServer server) {
        if (++tick % TICKS_PER_SECOND != 0) return;
        if (!AntiXrayConfig.isEnabled() || !AntiXrayConfig.isHeartbeatEnabled()) {
            // Dropped so that switching back on cannot time out a challenge sent long ago.
            STATES.values().forEach(s -> s.pending = null);
            return;
        }
        List<ServerPlayer> online = server.getPlayerList().getPlayers().stream()
                .filter(p -> !p.hasDisconnected()).toList();
        STATES.keySet().retainAll(online.stream().map(p -> p.getGameProfile().getId()).collect(Collectors.toSet()));

        // Timeouts are checked for everyone, whatever the dispatch limit.
        for (ServerPlayer p : online) {
            State s = state(p.getGameProfile().getId());
            if (s.pending != null && tick >= s.deadline) timeOut(p, s);
        }
        // Read afresh: in the game a kick above logs the player out at once, and onLeave drops them.
        record Due(ServerPlayer player, State state) {}
        online.stream()
                .map(p -> new Due(p, STATES.get(p.getGameProfile().getId())))
                .filter(d -> d.state != null && d.state.pending == null && tick >= d.state.nextDue)
                .sorted(Comparator.comparingLong(d -> d.state.nextDue))
                .limit(AntiXrayConfig.getMaxChallengesPerPass())
                .forEach(d -> dispatch(d.player, d.state));
    }

    private static void dispatch(ServerPlayer player, State s) {
        UUID uuid = player.getGameProfile().getId();
        long nonce;
        do { nonce = RANDOM.nextLong(); } while (nonce == 0L); // 0 marks an unsolicited report
        int budgetMs = AntiXrayConfig.getHeartbeatTimeoutSeconds() * 1000;

        List<FileFingerprint> files = !AntiXrayConfig.isSliceChallengeEnabled() ? List.of()
                : PlayerSessionCache.getEntries(uuid).stream()
                        .filter(f -> f.sha256() != null && !f.sha256().isEmpty() && f.sizeBytes() > 0)
                        .toList();
        // Without a list on record nothing else can be judged, so a list is what gets asked for.
        int kind = s.snapshot == null ? ChallengePayload.TYPE_FULL_REPORT
                : KINDS[RANDOM.nextInt(files.isEmpty() ? KINDS.length - 1 : KINDS.length)];
        FileFingerprint file = files.isEmpty() ? null : files.get(RANDOM.nextInt(files.size()));
        ChallengePayload c = switch (kind) {
            case ChallengePayload.TYPE_FRESH_SCAN -> ChallengePayload.freshScan(nonce, budgetMs);
            case ChallengePayload.TYPE_PACK_RESCAN -> ChallengePayload.packRescan(nonce, budgetMs);
            case ChallengePayload.TYPE_FILE_SLICE ->
                    ChallengePayload.fileSlice(nonce, file.sha256(), sliceOffset(file), SLICE_LENGTH, budgetMs);
            default -> ChallengePayload.fullReport(nonce, budgetMs);
        };
        c = c.withTokenSalt(TokenSalt.current());

        s.pending = new Pending(c.requiresFreshScan(), s.generation,
                kind == ChallengePayload.TYPE_FILE_SLICE, c.targetSha256(), c.offset(), c.length());
        s.nonce = nonce;
        s.deadline = tick + budgetMs / (1000 / TICKS_PER_SECOND);
        s.kind = c.describe();
        s.nextDue = tick + interval(uuid);
        PacketDistributor.sendToPlayer(player, c);
    }

    /**
     * The same file gets the same offset from every player within a window, which is what lets
     * SliceConsensus hold their answers against each other.
     */
    private static int sliceOffset(FileFingerprint f) {
        long window = System.currentTimeMillis() / SLICE_WINDOW_MS;
        // Room for a whole slice where the file allows it; a file smaller than one is read whole.
        long span = Math.max(1L, Math.min(f.sizeBytes(), Integer.MAX_VALUE) - SLICE_LENGTH);
        long seed = SLICE_SECRET ^ (window * 0x9E3779B97F4A7C15L) ^ f.sha256().hashCode();
        return (int) new SplittableRandom(seed).nextLong(span);
    }

    /** Ticks until the next challenge: random between the bounds, sooner for less trusted players. */
    private static long interval(UUID uuid) {
        int min = AntiXrayConfig.getHeartbeatMinSeconds();
        double seconds = min + RANDOM.nextDouble() * (AntiXrayConfig.getHeartbeatMaxSeconds() - min);
        if (AntiXrayConfig.isAdaptiveFrequencyEnabled()) seconds *= TrustTracker.intervalFactor(uuid);
        return Math.max(1L, Math.round(seconds * TICKS_PER_SECOND));
    }

    private static void timeOut(ServerPlayer player, State s) {
        s.pending = null;
        String name = player.getGameProfile().getName();
        if (AntiXrayConfig.kickOnTimeout()) {
            System.out.println("[X-SHIELD] " + name + " did not answer a " + s.kind
                    + " challenge in time — disconnected.");
            player.connection.disconnect(Component.literal(AntiXrayConfig.getTimeoutKickMessage()));
            return;
        }
        System.out.println("[X-SHIELD] " + name + " did not answer a " + s.kind + " challenge in time.");
        ServerPayloadHandler.reportExternal(player, new Detection(Detection.Severity.WARNING,
                Detection.Source.HEARTBEAT, null, "did not answer a " + s.kind + " challenge within "
                + AntiXrayConfig.getHeartbeatTimeoutSeconds() + " s — the client may not be running the mod"));
    }

    private static State state(UUID uuid) {
        return STATES.computeIfAbsent(uuid, k -> {
            State s = new State();
            s.nextDue = tick + interval(k);
            return s;
        });
    }

    /** The pending challenge with this nonce, removed; null when none matches or it ran out. */
    public static synchronized Pending consume(UUID uuid, long nonce) {
        State s = STATES.get(uuid);
        if (s == null || s.pending == null || nonce == 0L || s.nonce != nonce || tick >= s.deadline) {
            return null;
        }
        Pending p = s.pending;
        s.pending = null;
        return p;
    }

    /** Keeps the highest generation seen, so a fresh scan must beat every scan already reported. */
    public static synchronized void recordReport(UUID uuid, long scanGeneration, String snapshotId) {
        State s = state(uuid);
        s.generation = Math.max(s.generation, scanGeneration);
        if (snapshotId != null) s.snapshot = snapshotId;
    }

    /** The snapshot id of the player's last full report, or null. */
    public static synchronized String knownSnapshot(UUID uuid) {
        State s = STATES.get(uuid);
        return s == null ? null : s.snapshot;
    }

    /** Brings the player's next challenge forward; one already outstanding is left to finish. */
    public static synchronized void requestSoon(UUID uuid, long delayMs) {
        State s = state(uuid);
        s.nextDue = Math.min(s.nextDue, tick + Math.ceilDiv(Math.max(0L, delayMs), 1000L / TICKS_PER_SECOND));
    }

    public static synchronized void clearStale(UUID uuid) {
        State s = STATES.get(uuid);
        if (s != null) s.stale = 0;
    }

    /** Whether the stale answers in a row have reached the configured limit. */
    public static synchronized boolean recordStaleAnswer(UUID uuid) {
        return ++state(uuid).stale >= AntiXrayConfig.getStaleAnswersBeforeFlag();
    }

    /** Drops what is kept for a player who left. */
    public static synchronized void onLeave(UUID uuid) {
        STATES.remove(uuid);
    }
}
