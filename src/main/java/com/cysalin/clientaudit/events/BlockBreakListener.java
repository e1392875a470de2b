/*
 * Handles server-side block breaks to feed mining statistics and ore logs, and does nothing unless
 * the anti-xray config is enabled. Every block a player breaks is counted in MiningTracker. Only
 * ore-tagged blocks go further: if the block's registry id is in the configured valuable list,
 * MiningTracker also records whether it had an open face. The ore's display name is then added to
 * the player's active flag record when one exists. It is also passed to OreLogger with dimension
 * and coordinates when ore tracking is on and either all players are tracked or the player has an
 * active record.
 */
package com.cysalin.clientaudit.events;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.antixray.logging.DiscordBotManager;
import com.cysalin.clientaudit.antixray.logging.OreLogger;
import com.cysalin.clientaudit.antixray.logging.PlayerFlagRecord;
import com.cysalin.clientaudit.antixray.mining.MiningTracker;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Listens for block break events on the server.
 * Tracks mining activity and records mined ores for active flagged records.
 * Also feeds data into the X-Shield Ore Logger.
 */
@EventBusSubscriber(modid = "clientaudit")
public class BlockBreakListener {

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaks with no player and client-side levels are skipped, so counting happens once, on
        // the server.
        if (event.getPlayer() == null || event.getPlayer().level().isClientSide()) return;
        if (!AntiXrayConfig.isEnabled()) return;

        UUID playerUUID = event.getPlayer().getUUID();
        BlockState state = event.getState();

        // Track all blocks mined
        MiningTracker.recordBlock(playerUUID);

        // Only process ore-tagged blocks
        if (!state.is(Tags.Blocks.ORES)) return;

        // This is the translated display text, so active records and the ore log store readable
        // names, while valuable matching uses the registry id instead.
        String oreName = state.getBlock().getName().getString();

        // Check if this is a valuable ore for Xray analysis
        if (isValuable(state)) {
            // Record whether the ore had at least one face not hidden by an occluding block
            boolean exposed = hasVisibleFace(event.getLevel(), event.getPos());
            // Exposed is false only when all six neighbours occlude, meaning the ore was fully
            // buried when broken.
            MiningTracker.recordValuable(playerUUID, exposed);
        }

        // ── Active flagged record: update the per-session in-memory map ───
        PlayerFlagRecord activeRecord = DiscordBotManager.activeRecords.get(playerUUID);
        if (activeRecord != null) {
            activeRecord.addMinedOre(oreName);
        }

        // ── X-Shield Ore Logger ───────────────────────────────────────────
        if (AntiXrayConfig.isOreTrackingEnabled()) {
            // With trackAllPlayers off, only players who already have an active record are logged;
            // for example, an unflagged player's diamond ore is counted above but never reaches
            // OreLogger.
            if (AntiXrayConfig.trackAllPlayers() || activeRecord != null) {
                BlockPos pos = event.getPos();
                String dim = event.getPlayer().level().dimension().location().toString();
                OreLogger.record(playerUUID, dim, pos.getX(), pos.getY(), pos.getZ(), oreName);
            }
        }
    }

    /**
     * Returns true if this block state is in the configured valuable-ore list.
     * Uses the registry ID rather than display name for matching.
     */
    private static boolean isValuable(BlockState state) {
        // Ids compare as "namespace:path" strings, so valuable-ore config entries must use that
        // full form to match.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // A block with no registry key is never treated as valuable.
        if (id == null) return false;
        return AntiXrayConfig.getValuableOres().contains(id.toString());
    }

    /**
     * Checks whether any face of the given block position is exposed to air
     * (or another non-occluding block).
     * If the lookup fails, returns {@code true} to avoid flagging on missing data.
     */
    private static boolean hasVisibleFace(LevelAccessor level, BlockPos pos) {
        try {
            // Direction.values() covers all six faces, and the first non-occluding neighbour ends
            // the loop with true.
            for (Direction dir : Direction.values()) {
                BlockPos neighbour = pos.relative(dir);
                BlockState neighbourState = level.getBlockState(neighbour);
                if (!neighbourState.canOcclude()) return true;
            }
        } catch (Throwable ignored) {
            // Any failure counts as exposed
            return true;
        }
        // Reached only when every neighbour could occlude.
        return false;
    }
}
