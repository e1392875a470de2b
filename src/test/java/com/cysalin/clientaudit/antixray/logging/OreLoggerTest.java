/*
 * Ore history through the mod's own caller: breaks handled by BlockBreakListener land in the CSV
 * and in summary, and pruneAll drops rows older than oretracking.retentionDays.
 */
package com.cysalin.clientaudit.antixray.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.events.BlockBreakListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class OreLoggerTest {

    /**
     * The ore is placed in the level first, then a break event is handed straight to
     * BlockBreakListener, not posted on the event bus.
     */
    private static void breakOre(ServerPlayer p, Block ore, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        p.level().setBlock(pos, ore.defaultBlockState(), 3);
        BlockBreakListener.onBlockBreak(new BlockEvent.BreakEvent(p.level(), pos, ore.defaultBlockState(), p));
    }

    @Test
    void breaksAreSummarisedAndOldRowsPruned() throws Exception {
        Path game = TestGame.init();
        // Tracking is switched on for every player, and retention is set to 30 days so the old row
        // appended below falls outside it.
        AntiXrayConfig.ORE_TRACKING_ENABLED.set(true);
        AntiXrayConfig.ORE_TRACK_ALL_PLAYERS.set(true);
        AntiXrayConfig.ORE_RETENTION_DAYS.set(30);
        ServerPlayer p = TestGame.join(TestGame.server(), "Miner");
        UUID id = p.getUUID();
        // Both blocks carry the ores tag. The second has a comma and quotes in its name, which
        // must survive the CSV and come back unchanged in the summary.
        Block diamond = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("minecraft:diamond_ore"),
                new Block("Diamond Ore", Set.of(Tags.Blocks.ORES), true));
        Block odd = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("test:odd_ore"),
                new Block("Odd, \"Quoted\" Ore", Set.of(Tags.Blocks.ORES), true));

        // Before any break the summary reports no history.
        assertEquals("No ore history.", OreLogger.summary(id, 15));
        breakOre(p, diamond, 10, -50, 20);
        breakOre(p, diamond, 11, -50, 20);
        breakOre(p, odd, 5, 12, -7);
        // The file is read only after flushAll has run.
        OreLogger.flushAll();

        Path csv = game.resolve("logs/X-Shield PlayerLogs/ore-history/" + id + ".csv");
        // One header line plus one row per break: 1 + 3 = 4.
        assertEquals(4, Files.readAllLines(csv).size(), "header and three rows");
        String summary = OreLogger.summary(id, 15);
        assertTrue(summary.contains("Diamond Ore: 2"), summary);
        assertTrue(summary.contains("Odd, \"Quoted\" Ore: 1"), summary);
        // One summary line carries the dimension, the coordinates of the second diamond break and
        // the block name.
        assertTrue(summary.contains("minecraft:overworld  11, -50, 20  Diamond Ore"), summary);

        // A row written straight into the file, with a timestamp far older than 30 days, counts in
        // the summary until pruneAll drops it.
        Files.writeString(csv, "2000-01-01T00:00:00Z,minecraft:overworld,1,2,3,Ancient Ore\n",
                StandardOpenOption.APPEND);
        assertTrue(OreLogger.summary(id, 15).contains("Ancient Ore: 1"));
        OreLogger.pruneAll();
        summary = OreLogger.summary(id, 15);
        assertFalse(summary.contains("Ancient Ore"), summary);
        // After pruning, only the three tracked breaks remain, and the file is back to a header
        // plus three rows.
        assertTrue(summary.startsWith("3 ores mined"), summary);
        assertEquals(4, Files.readAllLines(csv).size());
    }
}
