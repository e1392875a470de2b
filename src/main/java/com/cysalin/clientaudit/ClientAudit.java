/*
 * Wires the mod into the NeoForge lifecycle. The constructor registers config, loads the mod
 * whitelist and attaches listeners to the mod bus and the game bus, adding client listeners only
 * on a client distribution. Server start loads the persistent stores in a fixed order and prints a
 * summary, server stop writes most of them back, and every server tick drives the challenge and
 * mining-watchdog logic. A player logging in is refused when a temp ban blocks login, and one
 * logging out leaves no per-player state behind. On the client, login resets per-session state
 * and sends one audit report, either at once or after a background wait for the file scan. Audit
 * reports travel client to server; challenges travel server to client.
 */
package com.cysalin.clientaudit;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.antixray.SpectateCommand;
import com.cysalin.clientaudit.antixray.logging.AuditStats;
import com.cysalin.clientaudit.antixray.logging.DiscordBotManager;
import com.cysalin.clientaudit.antixray.logging.OreLogger;
import com.cysalin.clientaudit.antixray.mining.MiningTracker;
import com.cysalin.clientaudit.antixray.mining.MiningWatchdog;
import com.cysalin.clientaudit.client.ClientPayloadHandler;
import com.cysalin.clientaudit.client.ClientScanner;
import com.cysalin.clientaudit.client.ClientToken;
import com.cysalin.clientaudit.client.PackWatcher;
import com.cysalin.clientaudit.detect.AltDetector;
import com.cysalin.clientaudit.detect.HashBlacklist;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.network.ChallengePayload;
import com.cysalin.clientaudit.reputation.ReputationCache;
import com.cysalin.clientaudit.scan.ScanCache;
import com.cysalin.clientaudit.server.ChallengeManager;
import com.cysalin.clientaudit.server.ModWhitelist;
import com.cysalin.clientaudit.server.PayloadRateLimiter;
import com.cysalin.clientaudit.server.PlayerSessionCache;
import com.cysalin.clientaudit.server.ServerModSet;
import com.cysalin.clientaudit.server.ServerPayloadHandler;
import com.cysalin.clientaudit.server.SliceConsensus;
import com.cysalin.clientaudit.server.TempBanManager;
import com.cysalin.clientaudit.server.TokenRegistry;
import com.cysalin.clientaudit.server.TokenSalt;
import com.cysalin.clientaudit.server.TrustTracker;
import com.cysalin.clientaudit.server.VariantIndex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod(ClientAudit.MODID)
public class ClientAudit {

    public static final String MODID = "clientaudit";

    /**
     * Runs once when the mod is constructed, so the config and whitelist are in place before any
     * server or client event below can fire.
     */
    public ClientAudit(IEventBus modEventBus) {
        AntiXrayConfig.register();
        ModWhitelist.load();

        // Payload registration is a mod-bus event, while the command, server and tick events are
        // game-bus events, which is why two buses are used.
        modEventBus.addListener(this::registerPayloads);

        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);

        // These handlers touch client-only classes such as Minecraft, so they are attached only
        // when running on a client distribution and never on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            NeoForge.EVENT_BUS.addListener(this::onClientLogin);
            NeoForge.EVENT_BUS.addListener(this::onClientLogout);
            NeoForge.EVENT_BUS.addListener(PackWatcher::onClientTick);
            modEventBus.addListener(this::onClientSetup);
        }
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // Kick off the background file scan as early as possible.
        ClientScanner.scanAsync();
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both directions are registered under this single version string, and client and server
        // run this same code to register it.
        PayloadRegistrar registrar = event.registrar("3");

        // Audit reports only travel client to server and are handled by ServerPayloadHandler;
        // challenges below only travel server to client.
        registrar.playToServer(
                AuditPayload.TYPE,
                AuditPayload.STREAM_CODEC,
                ServerPayloadHandler::handle
        );

        registrar.playToClient(
                ChallengePayload.TYPE,
                ChallengePayload.STREAM_CODEC,
                ClientPayloadHandler::handleChallenge
        );
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        SpectateCommand.register(event.getDispatcher());
    }

    // ═════════════════════════════════════════════════════════════════════
    // Config-location migration helper. The old path put the ANTI-XRAY
    // config in the world save (serverconfig/), which meant the file —
    // including the Discord bot token — was shipped to every joining client.
    // Nothing is migrated automatically; this only warns, loudly.
    // ═════════════════════════════════════════════════════════════════════
    private void warnAboutOldConfig(ServerStartingEvent event) {
        // Every failure while resolving or checking the path is swallowed, so this check can never
        // stop the server from starting.
        try {
            // Looks inside the world save folder, not the global config folder, for
            // serverconfig/xshield-server.toml.
            Path old = event.getServer()
                    .getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig").resolve("xshield-server.toml");
            if (Files.exists(old)) {
                System.err.println("[X-SHIELD] ============================================");
                System.err.println("[X-SHIELD] An old config was found at:");
                System.err.println("[X-SHIELD]   " + old);
                System.err.println("[X-SHIELD] The config moved to config/xshield-server.toml");
                System.err.println("[X-SHIELD] so that it is no longer sent to every client.");
                System.err.println("[X-SHIELD] Copy your settings over, then delete the old file.");
                System.err.println("[X-SHIELD] IMPORTANT: regenerate your Discord bot token —");
                System.err.println("[X-SHIELD] the old one was transmitted to every player.");
                System.err.println("[X-SHIELD] ============================================");
            }
        } catch (Throwable ignored) {}
    }

    private void onServerStarting(ServerStartingEvent event) {
        // Migration warning first.
        warnAboutOldConfig(event);

        AuditStats.load();
        HashBlacklist.load();
        TempBanManager.load();
        // Pruning must follow TempBanManager.load so expiry is applied to the entries just read
        // from disk.
        TempBanManager.pruneExpired();

        // Detection data, loaded synchronously; the server's own mod set
        // is computed off-thread.
        AltDetector.load();
        TokenRegistry.load();

        // Account linking state.
        if (AntiXrayConfig.isClientTokenEnabled()) {
            System.out.println("[X-SHIELD] Account linking is ON. Salt "
                    + TokenSalt.shortForm()
                    + " (config/xshield/token_salt.txt). "
                    + "Values computed against this salt mean nothing on any other server.");
        }

        VariantIndex.load();
        // computeAsync does not wait for the result, so the server mod set may still be computing
        // when the Ready line prints and players start joining.
        ServerModSet.computeAsync();

        // Watchdog state.
        MiningTracker.load();

        ReputationCache.load();
        // Revalidation and pruning run after load so they act on the persisted entries rather than
        // an empty cache.
        ReputationCache.revalidateIfProvidersChanged();
        ReputationCache.prune();
        OreLogger.pruneAll();

        // The bot starts only after every store above has loaded.
        DiscordBotManager.startBot(event);

        // The counts reflect the stores just loaded; MiningTracker.load ran earlier in this
        // method, so its profile count is already filled.
        System.out.println("[X-SHIELD] Ready — " + HashBlacklist.size() + " blacklist hashes, "
                + ReputationCache.size() + " cached lookups, "
                + AltDetector.knownProfiles() + " known fingerprint profiles, "
                + VariantIndex.size() + " known structures, "
                + MiningTracker.trackedPlayers() + " mining profiles.");
    }

    /**
     * Stores are flushed first and the bot is stopped last, once all data has been written.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        AuditStats.save();
        OreLogger.flushAll();
        ReputationCache.save();
        VariantIndex.save();
        TokenRegistry.save();
        MiningTracker.save();
        DiscordBotManager.stopBot(event);
    }

    /**
     * Runs in the Post phase of each server tick; both managers are handed the server on every
     * call.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        ChallengeManager.onServerTick(event.getServer());
        MiningWatchdog.onServerTick(event.getServer());
    }

    // ──────────── Server-side player lifecycle ────────────

    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.getGameProfile().getId();
        // Only timed and permanent bans are refused here; bans that lift with the file wait for
        // the player's report, which shows whether the file is still there.
        if (TempBanManager.shouldBlockLogin(uuid)) {
            player.connection.disconnect(Component.literal(
                    TempBanManager.buildScreen(TempBanManager.get(uuid), List.of())));
            return;
        }
        TrustTracker.onJoin(uuid);
        AuditStats.recordPlayer();
    }

    /** Everything kept per online player goes, so a reconnect starts clean. */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().getGameProfile().getId();
        TrustTracker.onLeave(uuid);
        PlayerSessionCache.clear(uuid);
        SliceConsensus.clearPlayer(uuid);
        ChallengeManager.onLeave(uuid);
        PayloadRateLimiter.clear(uuid);
    }

    // ──────────── Client-side lifecycle ────────────

    private void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // ClientToken.onLogout is also called at login, so token state from a previous connection
        // is cleared before the new session starts.
        PackWatcher.reset();
        ClientToken.onLogout();
        ClientScanner.resetSession();

        // Report right away if the scan is done; otherwise wait for it
        // off-thread and report once finished, if still connected.
        // If the scan has already finished, the report is sent at once on the current thread
        // during login.
        if (ClientScanner.isScanComplete()) {
            PacketDistributor.sendToServer(
                    ClientScanner.buildReport(0L, "", true));
            return;
        }
        // A virtual thread does the blocking wait, so the client thread is never held while the
        // scan finishes.
        Thread.ofVirtual().name("xshield-login-scan").start(() -> {
            // Waits with a 60,000 ms limit; the report below is built once this call returns.
            ClientScanner.refreshAndWait(false, 60_000L);
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            // Sending is handed back to the client's main thread through mc.execute and is skipped
            // there if the connection is gone.
            mc.execute(() -> {
                if (mc.getConnection() == null) return; // left in the meantime
                PacketDistributor.sendToServer(
                        ClientScanner.buildReport(0L, "", true));
            });
        });
    }

    private void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Save the scan cache
        ScanCache.save();
        ClientToken.onLogout();
    }
}
