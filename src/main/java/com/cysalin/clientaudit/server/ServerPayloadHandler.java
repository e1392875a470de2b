/*
 * Receives audit packets from connected clients and turns them into verdicts on the server thread.
 * handle first checks the packet's format, then routes it either through challenge-reply
 * accounting or plain rate limiting, records the client token, and runs the freshness and slice
 * checks, whose findings are gathered into one list. Full scans are filtered, cached per player,
 * checked against any temp ban, scored by the detection engine, matched against other accounts and
 * logged. Heartbeats only reuse the cached list when their snapshot id matches. A later
 * asynchronous reputation lookup may re-run detection and hand new findings back to the server
 * thread, and every path with findings ends in applyVerdict.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.antixray.ShameUtil;
import com.cysalin.clientaudit.antixray.logging.AuditLogger;
import com.cysalin.clientaudit.antixray.logging.AuditStats;
import com.cysalin.clientaudit.antixray.logging.DiscordBotManager;
import com.cysalin.clientaudit.detect.AltDetector;
import com.cysalin.clientaudit.detect.Detection;
import com.cysalin.clientaudit.detect.DetectionEngine;
import com.cysalin.clientaudit.detect.EvidenceScore;
import com.cysalin.clientaudit.network.AuditPayload;
import com.cysalin.clientaudit.reputation.ReputationCache;
import com.cysalin.clientaudit.reputation.ReputationService;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side receiver for audit payloads.
 *
 * <h3>Anti-spoof design</h3>
 * All identifying information (UUID, name) is taken exclusively from the packet
 * sender's own {@link ServerPlayer} context. Nothing from the payload body is
 * trusted as an identifier.
 *
 * <h3>Name resolution</h3>
 * {@link ReputationService#resolveAsync} is called asynchronously. When results
 * arrive, the detection engine re-runs and, if new findings appeared, they are
 * acted upon on the server thread.
 *
 * <h3>Operator notification</h3>
 * Each flagged player triggers a bold warning block in operator chat, listing
 * every detection with a clickable {@code [Whitelist]} button per file hit.
 */
public class ServerPayloadHandler {

    /**
     * Entry point for every audit packet. All work is queued with enqueueWork, so the caches and
     * managers it calls are used from that queued task. The one exception is the reputation
     * callback, which passes its action back through server.execute.
     */
    public static void handle(final AuditPayload data, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Packets without a ServerPlayer sender are ignored. The pattern binding supplies the
            // player used for everything below.
            if (!(context.player() instanceof ServerPlayer suspect)) return;
            // When the feature is switched off, payloads are dropped before any state changes,
            // including the rate-limit and challenge counters.
            if (!AntiXrayConfig.isEnabled()) return;

            // Identity comes from the connection's game profile and not from the payload, so one
            // client cannot report on behalf of another account.
            final UUID   playerUUID = suspect.getGameProfile().getId();
            final String playerName = suspect.getGameProfile().getName();

            // Reject malformed payloads before anything is trusted from them
            if (!PayloadValidator.isOptionalSha256(data.snapshotId())
                    || !PayloadValidator.isOptionalSha256(data.sliceDigest())
                    || !PayloadValidator.isOptionalSha256(data.clientToken())
                    || data.scanGeneration() < 0) {
                // A packet that fails the PayloadValidator check on any of the three hash fields,
                // or that has a negative scan generation, is dropped. This happens before the rate
                // limiter, so no trust penalty and no rate-limit accounting apply.
                System.err.println("[X-SHIELD] Malformed audit payload from " + playerName + " — dropped.");
                return;
            }

            // --- Challenge/response & rate limiting ----------------------
            // A reply carries a nonce and is validated by the challenge
            // manager; spontaneous packets are rate limited instead.
            final boolean isChallengeReply = data.nonce() != 0L;
            // Stays null for spontaneous packets. The freshness and slice checks treat null as "no
            // challenge" and return at once.
            ChallengeManager.Pending challenge = null;
            if (isChallengeReply) {
                // The nonce is consumed before the rate limiter is told about the reply, because
                // the limiter's second argument is whether this nonce matched a pending challenge.
                challenge = ChallengeManager.consume(playerUUID, data.nonce());
                ChallengeRateLimiter.Verdict verdict =
                        ChallengeRateLimiter.record(playerUUID, challenge != null);
                // ABUSE ends the connection. DROP, or a nonce that matched nothing, discards the
                // reply with no further processing.
                if (verdict == ChallengeRateLimiter.Verdict.ABUSE) {
                    System.err.println("[X-SHIELD] " + playerName
                            + " flooded challenge replies with invalid nonces — disconnected.");
                    suspect.connection.disconnect(Component.literal(
                            "[X-SHIELD] Too many invalid challenge responses. Connection closed."));
                    return;
                }
                if (challenge == null || verdict == ChallengeRateLimiter.Verdict.DROP) {
                    return; // unsolicited or out-of-budget reply
                }
            } else if (!PayloadRateLimiter.allow(playerUUID)) {
                // Over-limit packets are always discarded. The player is also disconnected only
                // when the limiter reports abuse.
                if (PayloadRateLimiter.isAbusive(playerUUID)) {
                    suspect.connection.disconnect(Component.literal(
                            "[X-SHIELD] Too many audit packets. Connection closed."));
                }
                return;
            }

            // Token handling runs for full scans and heartbeats alike and may itself disconnect
            // the player. handle still continues with the steps below afterwards.
            handleClientToken(suspect, playerUUID, playerName, data);

            // Protocol checks run for full scans and heartbeats alike, so a
            // challenge answer is judged even when no full list is sent.
            final List<Detection> protocolFindings = new ArrayList<>();
            // Both checks run before the full/heartbeat split, so a heartbeat that returns early
            // below still passes their findings to reportIfAny.
            checkFreshness(  playerUUID, playerName, data, challenge, protocolFindings);
            checkSlice(      playerUUID, playerName, data, challenge, protocolFindings);

            // --- Payload handling: full scans vs. heartbeats --------------
            List<FileFingerprint> entries;
            if (data.full()) {
                // The size cap is checked before validation, so an oversized list is never
                // iterated. It is dropped without a penalty and without touching the session
                // cache.
                if (data.entries().size() > AntiXrayConfig.getMaxEntriesPerPayload()) {
                    System.err.println("[X-SHIELD] Oversized payload from " + playerName
                            + " (" + data.entries().size() + " entries) — dropped.");
                    return;
                }
                // Validation keeps the plausible entries instead of rejecting the whole scan. Only
                // the surviving entries are cached and evaluated, and any dropped entry costs the
                // player 5 trust points.
                PayloadValidator.Result checked = PayloadValidator.validate(data.entries());
                entries = checked.entries();
                if (checked.anythingDropped()) {
                    System.err.println("[X-SHIELD] " + playerName + " sent " + checked.dropped()
                            + " implausible entries (" + checked.firstProblem() + ") — ignored.");
                    TrustTracker.penalise(playerUUID, 5, "implausible payload fields");
                }
                // Remember the full list so heartbeats can reevaluate it
                PlayerSessionCache.store(playerUUID, entries);
                // Record the report under its snapshot id
                ChallengeManager.recordReport(playerUUID, data.scanGeneration(),
                        data.snapshotId().isEmpty() ? "unversioned" : data.snapshotId());
                // The scan is counted with the number of entries that survived validation, not the
                // number the client sent.
                AuditStats.recordScan(entries.size());
            } else {
                // Heartbeat: only accepted when the list it vouches for is the
                // one we actually have; otherwise a new report is requested.
                entries = PlayerSessionCache.getEntries(playerUUID);
                // The generation is recorded even when the heartbeat is rejected below. A null
                // snapshot is passed because a heartbeat carries no list of its own.
                ChallengeManager.recordReport(playerUUID, data.scanGeneration(), null);
                String known = ChallengeManager.knownSnapshot(playerUUID);
                // Example: after a full scan with snapshot A, a heartbeat naming A continues. A
                // heartbeat naming B, or one that arrives before any full scan (empty cache or no
                // known snapshot), only schedules a challenge in 2000 ms and reports the protocol
                // findings.
                if (entries.isEmpty() || known == null
                        || !known.equals(data.snapshotId())) {
                    ChallengeManager.requestSoon(playerUUID, 2000);
                    reportIfAny(suspect, playerName, playerUUID, protocolFindings);
                    return;
                }
            }

            // --- Temp-ban check: auto-lift if the flagged file is gone ----
            if (TempBanManager.isBanned(playerUUID)) {
                // Only non-empty hashes are collected, so entries without a hash can neither keep
                // a ban in force nor lift it.
                Set<String> currentHashes = new HashSet<>();
                for (FileFingerprint f : entries) {
                    if (f.sha256() != null && !f.sha256().isEmpty()) currentHashes.add(f.sha256());
                }
                List<String> stillOffending =
                        TempBanManager.checkStillOffending(playerUUID, currentHashes);

                // If a banned hash is still present, the player is disconnected with the ban
                // screen. When get returns null there, no disconnect happens and processing falls
                // through to the steps below.
                if (!stillOffending.isEmpty()) {
                    TempBanManager.BanEntry entry = TempBanManager.get(playerUUID);
                    if (entry != null) {
                        suspect.connection.disconnect(Component.literal(
                                TempBanManager.buildScreen(entry, stillOffending)));
                        return;
                    }
                } else {
                    // An empty list means none of the hashes remembered for the ban appears in the
                    // current list. That is when the player is greeted, and processing then
                    // continues.
                    suspect.sendSystemMessage(
                            Component.literal("[X-SHIELD] Your ban was lifted — the flagged file is gone. Welcome back.")
                                    .withStyle(s -> s.withColor(ChatFormatting.GREEN)));
                }
            }

            // Only heartbeats that passed the snapshot check reach this point. They skip detection
            // and alt matching because their list was already evaluated when it arrived as a full
            // scan.
            if (!data.full()) {
                // Heartbeat over an intact stored list: only the protocol
                // findings are reported.
                reportIfAny(suspect, playerName, playerUUID, protocolFindings);
                return;
            }

            // --- Detection ------------------------------------------------
            List<Detection> detections = DetectionEngine.evaluate(entries);
            // The engine-only count is taken before the protocol findings are appended. The
            // asynchronous re-evaluation below produces engine findings only, so this keeps the
            // two counts comparable.
            int engineFindings = detections.size();
            detections.addAll(protocolFindings);

            // --- Alt correlation ------------------------------------------
            // Every full scan is remembered; whoever it resembles is linked.
            // This runs for clean players too.
            String ip = extractIp(suspect);
            List<String> altLines = new ArrayList<>();
            List<DiscordBotManager.AltLink> altLinks = new ArrayList<>();
            // recordAndMatch stores this scan and returns earlier accounts it resembles. Each
            // match becomes a log line and a Discord link that says whether the other account is
            // banned. Example reason text: "12 non-modpack files in common, 80% match, same IP".
            for (AltDetector.AltMatch alt : AltDetector.recordAndMatch(
                    playerUUID, playerName, ip, entries)) {
                String reason = alt.sharedDistinctive() + " non-modpack files in common, "
                        + alt.similarityPercent() + "% match"
                        + (alt.ipMatch() ? ", same IP" : "");
                altLines.add("[ALT] - — possible alt of " + alt.otherName() + " (" + reason + ")");
                altLinks.add(new DiscordBotManager.AltLink(
                        alt.otherUuid(), alt.otherName(), reason,
                        isAccountBanned(suspect, alt.otherUuid(), alt.otherName())));
            }
            // Accounts linked through the client token are added as a second kind of link that
            // does not depend on file similarity.
            for (TokenRegistry.Link link : TokenRegistry.linkedAccounts(playerUUID)) {
                altLines.add("[ALT] - — same installation as " + link.name());
                altLinks.add(new DiscordBotManager.AltLink(
                        link.uuid(), link.name(), "same installation",
                        isAccountBanned(suspect, link.uuid(), link.name())));
            }

            // flagged holds only detection labels and drives the verdict. logged adds the alt
            // lines for the session cache and the audit log.
            List<String> flagged = new ArrayList<>();
            for (Detection d : detections) flagged.add(d.label());
            List<String> logged = new ArrayList<>(flagged);
            logged.addAll(altLines);

            // Alt links are alerted on separately; when nothing was sent
            // (no linked account is banned), they are only recorded.
            if (!altLinks.isEmpty()) {
                // Alt links never reach applyVerdict, so they cannot kick or ban by themselves.
                // The only difference the return value makes is whether a console note is printed.
                boolean sent = DiscordBotManager.logAltLinks(playerUUID, playerName, altLinks);
                if (!sent) {
                    System.out.println("[X-SHIELD] " + playerName + " is linked to "
                            + altLinks.size() + " account(s) — recorded, no alert (no "
                            + "linked account is banned; see altdetection.alwaysReportAlts).");
                }
            }

            // The session cache and the asynchronous log receive the combined list, so later
            // lookups see the alt lines as well as the detection labels.
            PlayerSessionCache.storeFlagged(playerUUID, logged);
            AuditLogger.writeSessionAsync(playerUUID, playerName, entries, logged);

            // Refine asynchronously — once reputation answers, files that the
            // static lists did not know are reevaluated.
            ReputationService.resolveAsync(entries).thenRun(() -> {
                // This callback runs on whatever thread completes the future. It only reads the
                // cached entries and the player's state, and it passes any action to the server
                // thread. A player who died or left in the meantime is skipped.
                if (!suspect.isAlive() || suspect.hasDisconnected()) return;
                List<Detection> refined = DetectionEngine.evaluate(entries);
                // Only a strictly larger engine result leads to action. Example: the first pass
                // found 1 finding and the refined pass finds 2, so late handling runs; a refined
                // list of 1 or 0 does nothing.
                if (refined.size() <= engineFindings) return;
                // Act only when the engine found more than before; the verdict
                // itself is applied on the server thread. The protocol findings and alt lines
                // of this report still belong to it.
                refined.addAll(protocolFindings);
                suspect.server.execute(() -> handleLateDetections(suspect, entries, refined, altLines));
            });

            // Clean players stop here, after their scan was stored for alt matching and logged.
            if (detections.isEmpty()) return;

            applyVerdict(suspect, playerName, playerUUID, detections, flagged);
        });
    }

    /**
     * Whether a linked account is temp-banned or on the server's ban list.
     */
    private static boolean isAccountBanned(ServerPlayer player, UUID uuid, String name) {
        try {
            // The temp-ban list is checked first because it needs no server. The server's ban list
            // is then queried with a profile rebuilt from the linked uuid and name.
            if (TempBanManager.isBanned(uuid)) return true;
            if (player == null || player.server == null) return false;
            return player.server.getPlayerList()
                    .getBans().isBanned(new GameProfile(uuid, name));
        } catch (Throwable t) {
            return false; // an optional signal must never break detection
        }
    }

    /**
     * Line break used to space the disconnect text below.
     */
    private static final String NEWLINE = String.valueOf('\n');

    // ------------------------------------------------------------------
    // Client token
    //
    // A missing value only disconnects when the token is configured as
    // required; shared values and many different values are only logged.
    // ------------------------------------------------------------------

    private static void handleClientToken(ServerPlayer suspect, UUID playerUUID,
                                          String playerName, AuditPayload data) {
        // A tokenState of 0, or the feature being switched off, skips all token handling.
        if (data.tokenState() == AuditPayload.TOKEN_OFF
                || !AntiXrayConfig.isClientTokenEnabled()) return;

        // "No token" means the client could not produce a value at all (virtual
        // machines, locked-down systems).
        boolean missing = data.tokenState() == AuditPayload.TOKEN_UNAVAILABLE
                || data.clientToken() == null || data.clientToken().isEmpty();

        // tokenState 2, a null token and an empty token all reach the registry as an empty string.
        // The allowed number of devices per account comes from config.
        TokenRegistry.Result result = TokenRegistry.check(
                playerUUID, playerName, missing ? "" : data.clientToken(),
                AntiXrayConfig.getMaxDevicesPerAccount());

        switch (result.verdict()) {
            case NO_TOKEN -> {
                // Unless a token is required, a missing token is accepted silently, and break
                // leaves the switch.
                if (!AntiXrayConfig.isClientTokenRequired()) break;
                suspect.connection.disconnect(Component.literal(
                        "This server links accounts to the computer they are played from, to keep banned players out."
                        + NEWLINE + NEWLINE
                        + "Your client could not produce a value. That usually means a virtual machine, or a system "
                        + "with no reachable network adapter."
                        + NEWLINE + NEWLINE
                        + "Please contact the server staff if you think this is wrong."));
            }
            case SHARED -> {
                // Joins the names of the other accounts with commas for the console line, for
                // example "A, B".
                StringBuilder who = new StringBuilder();
                for (TokenRegistry.Link link : result.others()) {
                    if (who.length() > 0) who.append(", ");
                    who.append(link.name());
                }
                System.out.println("[X-SHIELD] " + playerName
                        + " reports a value already linked to: " + who);
            }
            // A high device count is only logged; the player stays connected.
            case DEVICE_CHURN -> System.out.println("[X-SHIELD] " + playerName
                    + " has reported " + result.deviceCount() + " different values"
                    + " — either a lot of machines, or a client that makes the value up.");
            // Other verdicts need no reaction here.
            default -> { }
        }
    }

    // ------------------------------------------------------------------
    // Answer checks
    // ------------------------------------------------------------------

    /**
     * A freshness challenge demands a scan newer than the generation the
     * challenge requires — otherwise the client answered with an older scan.
     */
    private static void checkFreshness(UUID uuid, String name, AuditPayload data,
                                       ChallengeManager.Pending challenge, List<Detection> out) {
        // Only challenges that demand a fresh scan are judged. Without one, the reported
        // generation is not compared at all.
        if (challenge == null || !challenge.requiresFreshScan()) return;
        // Example: with a required generation of 7, an answer with generation 8 clears the stale
        // counter. An answer with 7 or lower counts as stale and costs 10 trust points.
        if (data.scanGeneration() > challenge.requiredGeneration()) {
            ChallengeManager.clearStale(uuid);
            return; // fresh scan — good
        }
        // The stale answer is counted first. A WARNING is added only when recordStaleAnswer
        // returns true, so earlier stale answers cost trust and print a console line but produce
        // no finding.
        boolean patienceGone = ChallengeManager.recordStaleAnswer(uuid);
        TrustTracker.penalise(uuid, 10, "answered a rescan challenge with an older scan");
        System.out.println("[X-SHIELD] " + name + " answered a rescan challenge with scan generation "
                + data.scanGeneration() + " (needed > " + challenge.requiredGeneration() + ")");
        if (patienceGone) {
            out.add(new Detection(Detection.Severity.WARNING, Detection.Source.HEARTBEAT, null,
                    "repeatedly answered rescan challenges with a scan taken before the challenge"
                    + " — the client is not re-reading its files"));
        }
    }

    private static void checkSlice(UUID uuid, String name, AuditPayload data,
                                   ChallengeManager.Pending challenge, List<Detection> out) {
        // Only slice challenges are judged here. These ask for a digest of a byte range, given by
        // offset and length, of the file with the target hash.
        if (challenge == null || !challenge.isSlice()) return;
        // The answer is recorded under the file hash, offset and length. The verdict tells whether
        // it disagrees with other clients' answers or with this player's own earlier answer.
        SliceConsensus.Verdict verdict = SliceConsensus.record(uuid,
                challenge.targetSha256(), challenge.offset(), challenge.length(), data.sliceDigest());
        switch (verdict) {
            case MISMATCH -> {
                // Either contradiction costs 35 trust points and adds a WARNING with no file
                // attached, so no Whitelist button is offered for it.
                TrustTracker.penalise(uuid, 35, "file sample contradicts other clients");
                out.add(new Detection(Detection.Severity.WARNING, Detection.Source.SLICE_MISMATCH, null,
                        "a random sample of " + shorten(challenge.targetSha256())
                        + " does not match what other clients report for the very same file"
                        + " — one of them is not reading the real file"));
            }
            case SELF_CONTRADICTION -> {
                TrustTracker.penalise(uuid, 35, "file sample contradicts an earlier answer");
                out.add(new Detection(Detection.Severity.WARNING, Detection.Source.SLICE_MISMATCH, null,
                        "answered the same file sample differently than before, although the"
                        + " file hash did not change"));
            }
            case DISPUTED -> {
                // A disputed sample is neither penalised nor reported. A new challenge is
                // requested in 30 seconds instead.
                ChallengeManager.requestSoon(uuid, 30_000);
                System.out.println("[X-SHIELD] Disputed file sample from " + name + " — will re-check.");
            }
            default -> { }
        }
    }

    private static String shorten(String sha) {
        // Hashes shorter than 12 characters are returned whole, and null becomes the text "null",
        // so building the message never throws here.
        return (sha == null || sha.length() < 12) ? String.valueOf(sha) : sha.substring(0, 12);
    }

    /** Scores and acts on the given findings, if there are any. */
    private static void reportIfAny(ServerPlayer suspect, String name, UUID uuid, List<Detection> detections) {
        // An empty list is ignored without touching stats or trust, which is the usual case for
        // heartbeats.
        if (detections.isEmpty()) return;
        List<String> flagged = new ArrayList<>();
        for (Detection d : detections) flagged.add(d.label());
        applyVerdict(suspect, name, uuid, detections, flagged);
    }

    // ------------------------------------------------------------------
    // Verdicts
    // ------------------------------------------------------------------

    /**
     * Acts on a finding produced outside the payload path, using the same
     * scoring, trust and notification as payload findings.
     */
    public static void reportExternal(ServerPlayer player, Detection detection) {
        // Null arguments are ignored. Identity is read from the player's profile, as for payloads.
        if (player == null || detection == null) return;
        reportIfAny(player, player.getGameProfile().getName(), player.getGameProfile().getId(),
                List.of(detection));
    }

    /**
     * Disconnects a player with a message built from a TOML template.
     * %detected% placeholder is replaced with the caller's detected mod name.
     */
    private static void kick(ServerPlayer player, String template, String detected) {
        // Every occurrence of the placeholder is replaced. A template without it is sent
        // unchanged.
        String msg = template.replace("%detected%", detected);
        player.connection.disconnect(Component.literal(msg));
    }

    /**
     * Sends a bold ALERT block to every operator whose permission level meets the
     * configured threshold. Each detection is shown on its own line with a
     * colour-coded severity and, for file hits, a clickable Whitelist button.
     * Additional buttons: [Spectate], [Shame], [Kick], [ModList], [Ores] and [Mining].
     */
    private static void notifyOperators(ServerPlayer suspect, String playerName,
                                        UUID playerUUID, List<Detection> detections) {
        // The required level is read once for each notification.
        int opLevel = AntiXrayConfig.getRequiredPermissionLevel();

        Component header = Component.literal("[X-SHIELD] ")
                .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true))
                .append(Component.literal("⚠ ").withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)))
                .append(Component.literal(playerName).withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(true)))
                .append(Component.literal(" (uuid: " + playerUUID + ")").withStyle(s -> s.withColor(ChatFormatting.GRAY).withBold(false)))
                .append(Component.literal(" — " + detections.size() + " flag(s):").withStyle(s -> s.withColor(ChatFormatting.WHITE).withBold(false)));

        Component items = Component.empty();
        for (Detection d : detections) {
            // Detections without a file show "-" and get no Whitelist button.
            String itemId = d.file() != null ? d.file().id() : "-";
            // The switch expression covers all three severities. A new severity in Detection will
            // not compile until it gets a colour here.
            ChatFormatting color = switch (d.severity()) {
                case CRITICAL -> ChatFormatting.RED;
                case WARNING  -> ChatFormatting.GOLD;
                case INFO     -> ChatFormatting.GRAY;
            };
            Component line = Component.literal("\n  · ")
                    .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(d.label()).withStyle(s -> s.withColor(color)));

            if (d.file() != null) {
                // line is typed as Component, which has no append, so copy() yields a
                // MutableComponent to extend. The button runs the whitelist command with the file
                // id.
                line = line.copy().append(
                        Component.literal(" [Whitelist]").withStyle(s -> s
                                .withColor(ChatFormatting.LIGHT_PURPLE).withBold(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/clientaudit modwhitelist add " + itemId))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("Whitelist \"" + itemId + "\" — never flag it again")))));
            }
            // The same copy-then-append step grows the list of lines one detection at a time.
            items = items.copy().append(line);
        }

        // Every button names the player by name, so a click acts on whoever holds that name when
        // it is clicked.
        Component buttons = Component.literal("\n")
                .append(actionButton("  [Spectate]", ChatFormatting.AQUA,
                        "/clientaudit spectate " + playerName,
                        "Set spectator mode and teleport to " + playerName))
                .append(actionButton("  [Shame]", ChatFormatting.GOLD,
                        "/clientaudit shame " + playerName,
                        "Broadcast a public warning about " + playerName))
                .append(actionButton("  [Kick]", ChatFormatting.RED,
                        "/clientaudit kick " + playerName,
                        "Kick " + playerName + " from the server"))
                .append(actionButton("  [ModList]", ChatFormatting.GREEN,
                        "/clientaudit modlist " + playerName,
                        "Show full mod list of " + playerName))
                .append(actionButton("  [Ores]", ChatFormatting.LIGHT_PURPLE,
                        "/clientaudit ores " + playerName,
                        "Show persistent ore mining history of " + playerName))
                .append(actionButton("  [Mining]", ChatFormatting.DARK_AQUA,
                        "/clientaudit mining " + playerName,
                        "Show mining statistics of " + playerName + " compared to the server average"));

        Component fullMessage = header.copy().append(items).append(buttons);
        // Only online players at or above the level receive the block. Nothing is kept for
        // operators who join later.
        for (ServerPlayer op : suspect.server.getPlayerList().getPlayers()) {
            if (op.hasPermissions(opLevel)) op.sendSystemMessage(fullMessage);
        }
    }

    private static Component actionButton(String label, ChatFormatting color,
                                          String command, String tooltip) {
        // Bold label whose click runs the command and whose hover shows the tooltip.
        return Component.literal(label).withStyle(s -> s
                .withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(tooltip))));
    }

    /**
     * Extracts the IP address from the player's connection for alt detection.
     * Strips the port number and leading slash from the socket address string.
     * Returns an empty string when IP correlation is disabled in config.
     */
    private static String extractIp(ServerPlayer player) {
        if (!AntiXrayConfig.useIpCorrelation()) return "";
        try {
            String raw = player.connection.getRemoteAddress().toString();
            int slash = raw.indexOf('/');
            if (slash >= 0) raw = raw.substring(slash + 1);
            int colon = raw.lastIndexOf(':');
            if (colon > 0) raw = raw.substring(0, colon);
            return raw;
        } catch (Throwable t) {
            // Any failure yields an empty string, the same value returned when IP matching is
            // disabled.
            return "";
        }
    }

    /**
     * Returns a short description "ModName (Platform)" if the hash is known,
     * or null otherwise. Reads only from the already-populated cache.
     */
    public static String describeKnown(String sha256) {
        // Only the cache is read, so a hash that has not been resolved yet gives null instead of
        // waiting.
        ReputationCache.Entry e = ReputationCache.get(sha256);
        return (e != null && e.known()) ? e.name() + " (" + e.platform() + ")" : null;
    }

    /**
     * Acts on the detection list re-evaluated after asynchronous reputation
     * resolution, once it holds more findings than the first evaluation.
     */
    private static void handleLateDetections(ServerPlayer suspect, List<FileFingerprint> entries,
                                             List<Detection> detections, List<String> altLines) {
        // Identity is read again from the profile because this runs later, on the server thread.
        UUID uuid = suspect.getGameProfile().getId();
        String name = suspect.getGameProfile().getName();

        List<String> flagged = new ArrayList<>();
        for (Detection d : detections) flagged.add(d.label());
        // The refined labels and the alt lines are stored as the player's flagged list before
        // they are acted on.
        List<String> logged = new ArrayList<>(flagged);
        logged.addAll(altLines);
        PlayerSessionCache.storeFlagged(uuid, logged);

        applyVerdict(suspect, name, uuid, detections, flagged);
    }

    /**
     * The verdict method itself. Before anything is ACTED upon, the findings are
     * scored as a whole — and each verdict adjusts the player's trust level.
     * Every action threshold is defined in {@link EvidenceScore}.
     */
    private static void applyVerdict(ServerPlayer suspect, String playerName,
                                     UUID playerUUID, List<Detection> detections,
                                     List<String> flagged) {
        // Scoring comes first. recordThreat counts every call, including calls that end as NOISE.
        EvidenceScore.Result verdict = EvidenceScore.evaluate(detections);
        AuditStats.recordThreat();

        // Below the report threshold — only noted on the console.
        if (verdict.level() == EvidenceScore.Level.NOISE) {
            System.out.println("[X-SHIELD] " + playerName + " — "
                    + EvidenceScore.describe(verdict) + " (below report threshold)");
            return;
        }

        // Trust accumulates over repeated findings.
        TrustTracker.penalise(playerUUID, verdict.total() / 4, EvidenceScore.describe(verdict));

        // By this point a quarter of the total score has gone to trust, using integer division
        // (for example 42 becomes 10). The name used in kick messages is the label of the
        // highest-scoring finding, and on a tie the earlier finding is kept. orElse is only
        // reached for an empty list, which no caller passes.
        String detected = detections.stream()
                .max((a, b) -> Integer.compare(
                        EvidenceScore.pointsFor(a), EvidenceScore.pointsFor(b)))
                .map(Detection::label)
                .orElse("unauthorized content");

        // Discord log: every finding that gets this far is recorded,
        // including the quiet ones.
        List<String> report = new ArrayList<>(flagged);
        // The verdict summary is placed first in the Discord report, above the labels.
        report.add(0, EvidenceScore.describe(verdict));
        // The cooldown limits Discord reports per player. A suppressed report is not queued, and
        // the cooldown restarts only when a report is actually sent.
        if (!DiscordCooldownManager.isOnCooldown(playerUUID)) {
            DiscordBotManager.logViolation(playerUUID, playerName, report);
            DiscordCooldownManager.markSent(playerUUID);
        }

        // Operators are only notified once the verdict is above SUSPICIOUS.
        if (verdict.level() != EvidenceScore.Level.SUSPICIOUS) {
            notifyOperators(suspect, playerName, playerUUID, detections);
        }

        // The console line is written for every verdict above NOISE, including SUSPICIOUS ones
        // that operators do not see in chat.
        suspect.server.sendSystemMessage(Component.literal(
                "[X-SHIELD] FLAGGED " + playerName + " | UUID: " + playerUUID
                + " | " + EvidenceScore.describe(verdict)
                + " | " + String.join(", ", flagged)));

        // Platform screening: only detections whose reason starts with
        // "platform title" count here; other screening detections must not
        // trigger the kick.
        boolean screeningTitleHit = detections.stream()
                .anyMatch(d -> d.source() == Detection.Source.PLATFORM_SCREENING
                        && d.reason() != null
                        && d.reason().startsWith("platform title"));

        // Extra mods: files that are not part of the server's modpack.
        boolean extraMods = detections.stream()
                .anyMatch(d -> d.source() == Detection.Source.NOT_IN_MODPACK);

        // Both kick checks run before allowsAutomaticAction, so extra mods or a platform-title hit
        // can kick even when the score alone would not allow action. The extra-mods kick is
        // checked first and uses a fixed description instead of the headline label.
        if (extraMods && AntiXrayConfig.kickOnExtraMods()) {
            AuditStats.recordAction();
            kick(suspect, AntiXrayConfig.getKickMessageTemplate(), "a mod that is not part of this server's modpack");
            return;
        }
        if (screeningTitleHit && AntiXrayConfig.autoKickOnScreening()) {
            AuditStats.recordAction();
            kick(suspect, AntiXrayConfig.getKickMessageTemplate(), detected);
            return;
        }

        // Every step below depends on the score allowing automatic action.
        if (!verdict.allowsAutomaticAction()) return;

        // When enabled, the shame broadcast goes out before any ban or kick below.
        if (AntiXrayConfig.isAutoShameEnabled()) {
            ShameUtil.broadcastShame(suspect.server, playerName);
        }

        // A ban only follows a blacklist hit (file or project blacklist).
        boolean hashProof = detections.stream().anyMatch(d ->
                d.source() == Detection.Source.BLACKLIST
                        || d.source() == Detection.Source.PROJECT_BLACKLIST);
        AuditStats.recordAction();
        // A ban needs both a blacklist hit and the config flag. When no ban applies, an x-ray
        // finding without a blacklist hit kicks on autoKickOnXray, every other verdict on
        // autoKickOnBlacklist.
        boolean xrayOnly = !hashProof && detections.stream()
                .anyMatch(d -> d.source() == Detection.Source.XRAY_HEURISTIC);
        if (hashProof && AntiXrayConfig.autoBanOnBlacklist()) {
            // Only hashes of critical file detections are remembered for the ban.
            Set<String> offendingHashes = new HashSet<>();
            // Example: a CRITICAL blacklist hit with hash H and a WARNING file hit with hash K
            // keep only H, so the temp-ban check in handle lifts the ban once H is missing from
            // the player's list.
            for (Detection d : detections) {
                if (d.file() != null && d.isCritical()
                        && d.file().sha256() != null && !d.file().sha256().isEmpty()) {
                    offendingHashes.add(d.file().sha256());
                }
            }
            TempBanManager.ban(playerUUID, playerName, flagged, offendingHashes);
            // The kick follows the ban, so the ban is already recorded when the player reconnects.
            kick(suspect, AntiXrayConfig.getBanMessageTemplate(), detected);
        } else if (xrayOnly ? AntiXrayConfig.autoKickOnXray() : AntiXrayConfig.autoKickOnBlacklist()) {
            kick(suspect, AntiXrayConfig.getKickMessageTemplate(), detected);
        }
    }
}
