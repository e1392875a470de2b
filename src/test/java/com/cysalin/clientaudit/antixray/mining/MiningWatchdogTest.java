/*
 * The mining watchdog, as the mod joins it: breaks posted on the game bus feed the tracker,
 * server ticks run the check at its interval, and an outlier's buried-ore rate ends as a FLAGGED
 * verdict on the console while the players of the baseline stay unflagged.
 */
package com.cysalin.clientaudit.antixray.mining;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.events.BlockBreakListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.Test;

class MiningWatchdogTest {

    /** Breaks blocks in the stone-filled level, the first ones buried diamond ores. */
    private static void mine(ServerPlayer p, int blocks, int diamonds) {
        for (int i = 0; i < blocks; i++) {
            String id = i < diamonds ? "minecraft:diamond_ore" : "minecraft:stone";
            NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(p.level(), new BlockPos(i, 12, 0),
                    Main.block(id).defaultBlockState(), p));
        }
    }

    @Test
    void outlierIsFlaggedAndBaselineIsNot() throws Exception {
        TestGame.mod();
        NeoForge.EVENT_BUS.register(BlockBreakListener.class);
        AntiXrayConfig.MINING_MIN_BLOCKS.set(100);
        AntiXrayConfig.MINING_MIN_ORES.set(5);
        AntiXrayConfig.MINING_CHECK_SECONDS.set(15);
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, UTF_8));
        try {
            MinecraftServer server = TestGame.server();
            for (int i = 0; i < 4; i++) mine(TestGame.join(server, "Norm" + i), 1000, 10);
            ServerPlayer mallory = TestGame.join(server, "Mallory");
            mine(mallory, 200, 20);

            // The check runs every 15 s = 300 ticks; nothing is analysed before that.
            for (int i = 0; i < 299; i++) NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            server.runAllTasks();
            assertFalse(out.toString(UTF_8).contains("FLAGGED"), out.toString(UTF_8));

            long end = System.currentTimeMillis() + 20_000;
            while (!out.toString(UTF_8).contains("FLAGGED Mallory") && System.currentTimeMillis() < end) {
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                server.runAllTasks();
                Thread.sleep(5);
            }
        } finally {
            System.setOut(console);
        }
        String log = out.toString(UTF_8);
        assertTrue(log.contains("[X-SHIELD] FLAGGED Mallory"), log);
        assertTrue(log.contains("20 valuable ores in 200 blocks"), log);
        assertTrue(log.contains("100% of them were fully enclosed"), log);
        assertFalse(log.contains("FLAGGED Norm"), log);
    }
}
