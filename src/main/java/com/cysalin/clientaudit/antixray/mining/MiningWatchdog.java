/*
 * Runs the mining analysis on a fixed interval from the server tick. On the tick thread it counts
 * ticks and, when the interval is reached, gathers the UUIDs of online players. It then hands
 * saving and analysis to the worker pool. Each flagged player who passes the report cooldown is
 * reported back on the server thread as a mining warning.
 */
package com.cysalin.clientaudit.antixray.mining;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.detect.Detection;
import com.cysalin.clientaudit.server.ServerPayloadHandler;
import com.cysalin.clientaudit.util.WorkerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MiningWatchdog {

    private MiningWatchdog() {}

    /**
     * Accessed only from onServerTick, which resets it after each run.
     */
    private static int tickCounter = 0;

    /** Every configured check interval, reports online players whose mining is flagged. */
    public static void onServerTick(MinecraftServer server) {
        if (!AntiXrayConfig.isEnabled() || !AntiXrayConfig.isMiningAnalysisEnabled()) return;

        // Minecraft runs 20 ticks per second, so 60 seconds means 1200 ticks; an interval of 0 or
        // less lets the check run every tick.
        int interval = AntiXrayConfig.getMiningCheckSeconds() * 20;
        if (++tickCounter < interval) return;
        tickCounter = 0;

        // Saving and analysis run off the tick thread
        List<UUID> online = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only UUIDs are copied off the tick thread; player objects are fetched again when
            // reporting.
            online.add(p.getGameProfile().getId());
        }
        if (online.isEmpty()) return;

        WorkerPool.submit(() -> {
            MiningTracker.save();
            for (UUID uuid : online) {
                MiningTracker.Verdict verdict = MiningTracker.analyse(uuid);
                if (!verdict.flagged()) continue;
                // Checked after the verdict so that the cooldown slot is used only by players who
                // are actually flagged.
                if (!MiningTracker.shouldReport(uuid)) continue;

                server.execute(() -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                    // The player may have logged out while the analysis ran.
                    if (player == null) return;
                    ServerPayloadHandler.reportExternal(player,
                            new Detection(Detection.Severity.WARNING,
                                    Detection.Source.MINING, null,
                                    verdict.summary()));
                });
            }
        });
    }
}
