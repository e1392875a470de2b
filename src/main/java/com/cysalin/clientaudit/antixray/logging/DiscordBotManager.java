/*
 * Connects an optional Discord bot to the running Minecraft server. On server start it creates the
 * bot and a presence-rotation thread; on server stop it tears both down and clears all in-memory
 * records. Violation and alt-link reports become embed JSON that is sent or edited off-thread. Two
 * UUID-keyed maps hold one message per player, so a repeat report edits that message instead of
 * posting a new one. Button and select-menu clicks come back through onInteraction, which reads
 * the action and UUID from the custom id. It then dispatches to kick, ban, unban and whitelist
 * handlers that update the record, re-render the embed and push server changes onto the server
 * thread.
 */
package com.cysalin.clientaudit.antixray.logging;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.server.TokenRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Bridges the Discord bot to the Minecraft server. Renders the X-SHIELD boss
 * alert embed, keeps a record per player (so a second violation EDITS the
 * existing embed instead of spamming) and performs ban / kick / unban /
 * false-positive actions from button clicks.
 *
 * The bot is optional: if it is not configured, nothing starts and violations
 * fall back to the classic webhook.
 */
public class DiscordBotManager {

    /** Server reference, set on server start. Null = not running. */
    public static MinecraftServer minecraftServer = null;

    /** One active boss embed per player. */
    public static final ConcurrentHashMap<UUID, PlayerFlagRecord> activeRecords = new ConcurrentHashMap<>();

    /**
     * Created only in startBot and reset to null on a failed start or on stop, so every send and
     * edit path checks it together with botReady.
     */
    private static DiscordBot bot = null;
    /**
     * Volatile because it is written on the server thread but read from the presence thread and
     * from async CompletableFuture tasks.
     */
    private static volatile boolean botReady = false;

    // Embed colours
    private static final int COLOR_RED          = 0xE74C3C; // open alert
    /**
     * Shared by the banned state of an alert and by the separate ban-log embed.
     */
    private static final int COLOR_BANNED       = 0x2B2D31; // banned -> dark / closed
    private static final int COLOR_GREEN        = 0x2ECC71; // false positive
    /** Rotating Rich Presence lines - see AuditStats.presenceLines(). */
    private static ScheduledExecutorService presenceScheduler;
    /**
     * Only touched from the single presence thread and never reset, so modulo picks the line: with
     * 3 lines, an index of 4 shows lines.get(1).
     */
    private static int presenceIndex = 0;

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    public static void startBot(ServerStartingEvent event) {
        // Stored before the configuration check, so moderation helpers that test minecraftServer
        // see a running server even when no bot is configured.
        minecraftServer = event.getServer();
        // Without a bot, botReady stays false and logViolation routes every report to the webhook
        // fallback.
        if (!AntiXrayConfig.isBotConfigured()) return;
        // Never let a bot problem sink server startup - the bot is optional.
        try {
            // Loaded before the presence rotation is scheduled, since that rotation reads
            // AuditStats.presenceLines().
            AuditStats.load();
            // onInteraction is handed over as the callback, so every button click and select
            // choice enters through it.
            bot = new DiscordBot(AntiXrayConfig.getBotToken(), DiscordBotManager::onInteraction);
            bot.start();
            // Set right after start returns; the log line below says the gateway is still
            // connecting, so ready here means started rather than connected.
            botReady = true;
            startPresenceRotation();
            System.out.println("[X-SHIELD] Discord bot starting (gateway connecting)...");
        } catch (Throwable t) {
            // Throwable is caught so errors as well as exceptions stay inside; both fields are
            // reset so the send paths treat the bot as absent.
            System.err.println("[X-SHIELD] Failed to start Discord bot: " + t.getMessage());
            bot = null;
            botReady = false;
        }
    }

    /**
     * Rotates the bot presence through AuditStats.presenceLines(), one line
     * every 30 seconds after an initial 10 second delay.
     */
    private static void startPresenceRotation() {
        // Shuts down any earlier scheduler first, so a second start never leaves two threads
        // rotating the presence.
        stopPresenceRotation();
        // A daemon thread does not keep the JVM alive, so a missed stop cannot block shutdown.
        presenceScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "XShield-Presence");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay means 30 seconds pass between the end of one run and the start of the next.
        // The body catches everything because a task that throws is not run again by a
        // ScheduledExecutorService.
        presenceScheduler.scheduleWithFixedDelay(() -> {
            try {
                // Checked on every tick because stopBot can clear the bot while the scheduler is
                // still running.
                if (!botReady || bot == null) return;
                List<String> lines = AuditStats.presenceLines();
                if (lines.isEmpty()) return;
                // The index advances only when a line is actually sent, so an empty list pauses
                // the rotation without skipping a line.
                String line = lines.get(presenceIndex % lines.size());
                presenceIndex++;
                bot.updatePresence(line);
            } catch (Throwable ignored) {}
        }, 10, 30, TimeUnit.SECONDS);
    }

    private static void stopPresenceRotation() {
        if (presenceScheduler != null) {
            // shutdownNow also interrupts a presence update that is in progress.
            presenceScheduler.shutdownNow();
            presenceScheduler = null;
        }
    }

    /**
     * Order matters: the rotation stops before the bot so no tick calls a stopping bot. Stats are
     * saved even when no bot ran. The maps are cleared so the next start posts fresh messages
     * instead of editing message ids from this run.
     */
    public static void stopBot(ServerStoppingEvent event) {
        stopPresenceRotation();
        AuditStats.save();
        if (bot != null) {
            // Errors while stopping are swallowed so that server shutdown always continues to the
            // resets below.
            try { bot.stop(); } catch (Throwable ignored) {}
            bot = null;
        }
        botReady = false;
        minecraftServer = null;
        activeRecords.clear();
        altRecords.clear();
    }

    /**
     * Reports only whether startBot got through bot.start() without throwing.
     */
    public static boolean isBotReady() {
        return botReady;
    }

    // ------------------------------------------------------------------
    // Alt-link alerts (multi-accounting)
    // ------------------------------------------------------------------

    /** One linked account for the embed. */
    public record AltLink(UUID uuid, String name, String reason, boolean banned) {}

    /**
     * One record == one message. Every join of the same player edits this
     * message instead of posting a new one: the embed always shows the CURRENT
     * set of linked accounts plus how often the link was seen.
     */
    private static final class AltRecord {
        /**
         * Stays "pending" only in the local record inside postOrUpdateAltAlert; a record enters
         * altRecords only after a real message id has been set.
         */
        String messageId;
        final String playerName;
        /**
         * Replaced as a whole when the link set changes, and compared with equals to decide
         * whether the set is unchanged.
         */
        List<String> lines = new ArrayList<>();
        /**
         * Selects the embed wording and is part of the comparison for an unchanged link set.
         */
        boolean anyBanned;
        /** How often this exact set of linked accounts was observed. */
        int seen = 1;
        /** Last update time, for the footer. */
        long lastSeen = System.currentTimeMillis();

        /**
         * playerName is fixed at creation; later calls pass the current name straight to
         * buildAltBody instead.
         */
        AltRecord(String messageId, String playerName) {
            this.messageId = messageId;
            this.playerName = playerName;
        }
    }
    /**
     * Keyed by player UUID; entries leave only through the altclose button or stopBot.
     */
    private static final ConcurrentHashMap<UUID, AltRecord> altRecords = new ConcurrentHashMap<>();

    /** Discord embed field value limit. */
    private static final int FIELD_VALUE_LIMIT = 1024;
    /**
     * Also used to cap field names in field().
     */
    private static final int TITLE_LIMIT       = 256;
    /**
     * Applies to both alert descriptions and alt-alert descriptions.
     */
    private static final int DESCRIPTION_LIMIT = 4096; // embed description cap
    /** Findings shown per page; the pager flips the rest. */
    private static final int PER_PAGE = 18;
    /**
     * Orange keeps alt alerts visually apart from the red X-SHIELD alerts.
     */
    private static final int COLOR_ALT         = 0xE67E22; // orange - heads-up, not proof

    /**
     * Posts (or EDITS) the linked-accounts embed for a player. Runs off-thread;
     * the message is rebuilt completely so it always reflects the current state.
     * Links without a banned account are only reported when the config asks for it.
     *
     * @param links everything the link scan found
     * @return true if an alert was actually posted or edited.
     */
    public static boolean logAltLinks(UUID uuid, String playerName, List<AltLink> links) {
        // Returns false on a null or empty scan result, so nothing is sent.
        if (links == null || links.isEmpty()) return false;
        // Example: three links with one banned gives true and always reports. With none banned, a
        // report goes out only when alwaysReportAlts() is enabled.
        boolean anyBanned = links.stream().anyMatch(AltLink::banned);
        if (!anyBanned && !AntiXrayConfig.alwaysReportAlts()) return false;
        // The bot check comes after the filters, and in both cases false tells the caller that
        // nothing was queued.
        if (!botReady || bot == null) return false;

        // One display line per linked account.
        List<String> lines = new ArrayList<>();
        for (AltLink l : links) {
            // Example line: "🔨 BANNED  Foo — same machine" for a banned link, "• Foo — same
            // machine" otherwise. The same list is later compared as a whole to spot repeats.
            lines.add((l.banned() ? "🔨 BANNED  " : "• ") + l.name() + " — " + l.reason());
        }

        // true is returned as soon as the task is queued; a failure inside the task is only
        // written to stderr.
        CompletableFuture.runAsync(() -> {
            try {
                postOrUpdateAltAlert(uuid, playerName, lines, anyBanned);
            } catch (Throwable t) {
                System.err.println("[X-SHIELD] Alt alert failed: " + t.getMessage());
            }
        });
        return true;
    }

    /**
     * Decides between editing the player's existing alt message and sending a new one; it runs on
     * the async pool.
     */
    private static void postOrUpdateAltAlert(UUID uuid, String name, List<String> lines, boolean anyBanned) {
        String channelId = AntiXrayConfig.getChannelId();
        AltRecord existing = altRecords.get(uuid);

        if (existing != null && existing.messageId != null) {
            // Same links as last time? Just bump the counter.
            if (existing.lines.equals(lines) && existing.anyBanned == anyBanned) {
                existing.seen++;
                existing.lastSeen = System.currentTimeMillis();
            } else {
                existing.lines = lines;
                existing.anyBanned = anyBanned;
                existing.lastSeen = System.currentTimeMillis();
            }
            // Both branches end in an edit, so the footer's "updated" time is refreshed even when
            // nothing else changed.
            bot.editMessage(channelId, existing.messageId, buildAltBody(name, uuid, existing));
            return;
        }

        // The record is built before sending because buildAltBody needs it to render the first
        // message.
        AltRecord record = new AltRecord("pending", name);
        record.lines = lines;
        record.anyBanned = anyBanned;
        String messageId = bot.sendMessage(channelId, buildAltBody(name, uuid, record));
        // When the send yields no id, nothing is stored and the next call tries a fresh send.
        if (messageId != null) {
            record.messageId = messageId;
            altRecords.put(uuid, record);
        }
    }

    private static JsonObject buildAltBody(String name, UUID uuid, AltRecord record) {
        JsonObject embed = new JsonObject();
        // Titles are clamped because player names are appended to a fixed prefix.
        embed.addProperty("title", clamp("🔗 ALT ALERT: " + name, TITLE_LIMIT));
        embed.addProperty("color", COLOR_ALT);

        StringBuilder sb = new StringBuilder();
        // The UUID is shown as inline code so staff can copy it.
        sb.append("`").append(uuid).append("`\n\n");
        if (record.anyBanned) {
            sb.append("**A banned account is linked to this player.**\n\n");
        } else {
            sb.append("Linked accounts (none of them banned):\n\n");
        }
        sb.append("```\n");
        for (String line : record.lines) sb.append(line).append('\n');
        sb.append("```\n");
        sb.append("A shared machine is a hint, not proof — siblings, flatmates and LAN\n");
        sb.append("parties exist, and the value comes from the client.");

        // Clamped so a long list of linked accounts cannot push the description past the 4096
        // limit.
        embed.addProperty("description", clamp(sb.toString(), DESCRIPTION_LIMIT));

        // Footer: how often the exact same link was seen
        JsonObject footer = new JsonObject();
        StringBuilder foot = new StringBuilder("X-SHIELD · alt link");
        // "seen N×" appears only from the second identical sighting onwards.
        if (record.seen > 1) foot.append(" · seen ").append(record.seen).append('×');
        foot.append(" · updated ").append(timeOnly(record.lastSeen));
        // 2048 is the embed footer text limit.
        footer.addProperty("text", clamp(foot.toString(), 2048));
        embed.add("footer", footer);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonArray row = new JsonArray();
        // Button styles follow Discord's numbering (4 danger, 2 secondary). These kick and ban ids
        // match the violation alert's ids, so the same handlers run, possibly with no record in
        // activeRecords and therefore with fallback texts.
        row.add(button(4, "👞 Kick", "kick_" + uuid, false));
        row.add(button(4, "🔨 Ban", "ban_" + uuid, false));
        // Lets staff drop the record and the message by hand.
        row.add(button(2, "🗑️ Close", "altclose_" + uuid, false));

        JsonArray rows = new JsonArray();
        // Only one action row is needed here, since all three buttons fit in it.
        rows.add(actionRow(row));

        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        body.add("components", rows);
        return body;
    }

    // ------------------------------------------------------------------
    // Alert creation
    // ------------------------------------------------------------------

    /** Reports the flagged findings of a player, one finding per line. */
    public static void logViolation(UUID playerUUID, String playerName, List<String> flagged) {
        // The joined text feeds only the webhook fallback; the bot path works on the list.
        String violation = String.join("\n", flagged);
        // Copied so that changes the caller makes to its list later do not reach the async task.
        List<String> findings = new ArrayList<>(flagged);
        // When the bot is not ready, the report goes out as the webhook alert instead.
        if (!botReady || bot == null) {
            // Bot not ready - degrade gracefully to the classic webhook.
            webhookFallback(playerName, playerUUID, violation);
            return;
        }

        // Re-flag with the same findings while NOTHING has been resolved: just
        // bump the counter and refresh the existing embed. Anything else goes
        // through postOrUpdateAlert.
        PlayerFlagRecord existing = activeRecords.get(playerUUID);
        // The fast path needs an existing record with the same findings that is neither banned nor
        // cleared; any other case goes through postOrUpdateAlert.
        if (existing != null
                && existing.sameFindingsAs(findings)
                && !existing.isBanned()
                && !existing.isFalsePositive()) {
            // The record is updated on the calling thread, so the counter increases even if the
            // edit below fails.
            existing.updateDetections(findings);
            CompletableFuture.runAsync(() -> {
                try {
                    // No edit is made while the message id is missing or still "pending", because
                    // there is no real message to edit yet.
                    if (existing.getMessageId() != null && !"pending".equals(existing.getMessageId())) {
                        bot.editMessage(AntiXrayConfig.getChannelId(), existing.getMessageId(),
                                buildAlertBody(playerName, playerUUID, existing));
                    }
                } catch (Throwable ignored) {}
            });
            return;
        }

        // Any failure of the full post or edit falls back to the webhook, so the finding is not
        // silently lost.
        CompletableFuture.runAsync(() -> {
            try {
                postOrUpdateAlert(playerUUID, playerName, findings);
            } catch (Throwable t) {
                System.err.println("[X-SHIELD] Bot send failed, webhook fallback: " + t.getMessage());
                webhookFallback(playerName, playerUUID, violation);
            }
        });
    }

    /**
     * If the webhook is also disabled, a report made without the bot is dropped without any
     * output.
     */
    private static void webhookFallback(String playerName, UUID uuid, String violation) {
        if (AntiXrayConfig.isDiscordEnabled()) {
            DiscordNotifier.sendAlertAsync(playerName, uuid.toString(), "Flagged on join: " + violation);
        }
    }

    /**
     * Runs on the async pool; for one UUID it either edits the existing message or creates the
     * record and its first message.
     */
    private static void postOrUpdateAlert(UUID uuid, String name, List<String> findings) {
        String channelId = AntiXrayConfig.getChannelId();
        PlayerFlagRecord existing = activeRecords.get(uuid);

        // A known message is edited with the new findings, whatever state the record is in.
        if (existing != null && existing.getMessageId() != null && !"pending".equals(existing.getMessageId())) {
            existing.updateDetections(findings);
            bot.editMessage(channelId, existing.getMessageId(), buildAlertBody(name, uuid, existing));
            return;
        }

        // The first finding, past the verdict line that the report puts first, is passed to the
        // record constructor; a list without one gives "unspecified" instead.
        PlayerFlagRecord record = new PlayerFlagRecord("pending", name,
                findings.stream().filter(l -> !l.startsWith("evidence ")).findFirst().orElse("unspecified"));
        record.updateDetections(findings);
        // The body is rendered while the id is still "pending", then the real id is stored.
        String messageId = bot.sendMessage(channelId, buildAlertBody(name, uuid, record));
        // If sending yields no id the record is discarded, so the next report tries again from
        // scratch.
        if (messageId != null) {
            record.setMessageId(messageId);
            activeRecords.put(uuid, record);
        }
    }

    // ------------------------------------------------------------------
    // Rich embed
    // ------------------------------------------------------------------

    private static JsonObject buildAlertBody(String name, UUID uuid, PlayerFlagRecord record) {
        // Embed state has a fixed priority: banned wins over false positive, which wins over an
        // open alert. Title and colour come from that one choice.
        JsonObject embed = new JsonObject();

        int color;
        String title;
        if (record.isBanned()) {
            color  = COLOR_BANNED;
            title  = "🔨 BANNED: " + name;
        } else if (record.isFalsePositive()) {
            color  = COLOR_GREEN;
            title  = "✅ RESOLVED: " + name;
        } else {
            color  = COLOR_RED;
            title  = "🚨 X-SHIELD ALERT: " + name;
        }
        embed.addProperty("title", clamp(title, TITLE_LIMIT));
        embed.addProperty("color", color);

        // The findings themselves - one readable block.
        embed.addProperty("description", buildPage(uuid, record));

        // Status field for resolved or partially allowed alerts only.
        JsonArray fields = new JsonArray();
        // The status field follows the same priority. An open alert with some ids already allowed
        // shows them, and an open alert with none allowed gets no field at all.
        if (record.isBanned()) {
            fields.add(field("Status", "🔨 Banned by **" + safe(record.getBannedBy()) + "**", false));
        } else if (record.isFalsePositive()) {
            fields.add(field("Status", "✅ Marked false positive\nWhitelisted: "
                    + safe(record.getFalsePositiveInfo()), false));
        } else if (record.hasAllowedIds()) {
            fields.add(field("Allowed so far", "✅ " + String.join(", ", record.getWhitelistedIds())
                    + "\nThe rest of this alert is still open.", false));
        }
        // The fields key is left out when it would be empty.
        if (!fields.isEmpty()) embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        // Uses the same page count as the buttons, so the footer and the pager agree.
        int pages = pageCount(record);
        StringBuilder foot = new StringBuilder("X-SHIELD");
        // The page is stored zero-based and shown one-based: stored page 0 of 3 reads "page 1/3".
        if (pages > 1) foot.append(" · page ").append(record.getPage() + 1).append('/').append(pages);
        if (record.getSeenCount() > 1) foot.append(" · seen ").append(record.getSeenCount()).append('×');
        foot.append(" · updated ").append(timeOnly(record.getLastSeenAt()));
        footer.addProperty("text", clamp(foot.toString(), 2048));
        embed.add("footer", footer);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        // The buttons depend on the record state, so they are rebuilt on every render.
        body.add("components", buildButtons(uuid, record));
        return body;
    }

    /** Pages of findings, not counting the "evidence" headline line. */
    private static int pageCount(PlayerFlagRecord record) {
        // The "evidence " headline is not paged, so it is left out of the count.
        int n = (int) record.getDetections().stream()
                .filter(l -> !l.startsWith("evidence "))
                .count();
        // Example: 40 findings give ceil(40/18) = 3 pages. No findings still give 1 page because
        // of the max.
        return Math.max(1, (int) Math.ceil(n / (double) PER_PAGE));
    }

    private static String timeOnly(long epochMs) {
        // Time of day in the server's default zone with nanoseconds dropped, for example
        // "14:03:07". LocalTime.toString leaves out zero seconds, so 14:03:00 prints as "14:03".
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalTime().withNano(0).toString();
    }

    /**
     * One page of findings as a single code block, one finding per line.
     */
    private static String buildPage(UUID uuid, PlayerFlagRecord record) {
        List<String> all = record.getDetections();
        StringBuilder sb = new StringBuilder();
        // Every page starts with the UUID as inline code.
        sb.append('`').append(uuid).append("`\n");

        // The evidence line is not a finding - show it once, above the block.
        String headline = all.stream()
                .filter(l -> l.startsWith("evidence "))
                .findFirst().orElse(null);
        // Only the first evidence line is shown as a bold headline; any further evidence lines are
        // dropped from both headline and body.
        if (headline != null) sb.append("**").append(headline).append("**\n");

        List<String> body = all.stream()
                .filter(l -> !l.startsWith("evidence "))
                .toList();

        // With no findings the block still renders with a placeholder, so the embed always has a
        // description.
        if (body.isEmpty()) {
            sb.append("```\n(no findings)\n```");
            return clamp(sb.toString(), DESCRIPTION_LIMIT);
        }

        // Same formula as pageCount, applied to the already filtered list.
        int pages = Math.max(1, (int) Math.ceil(body.size() / (double) PER_PAGE));
        // Clamps a stale page index: stored page 2 with only 20 findings (2 pages) shows page
        // index 1.
        int page = Math.min(record.getPage(), pages - 1);
        // Example with 40 findings: page 1 covers indexes 18 to 35 (from 18, to 36), and page 2
        // covers 36 to 39 (from 36, to 40).
        int from = page * PER_PAGE;
        int to = Math.min(from + PER_PAGE, body.size());

        sb.append("```\n");
        for (int i = from; i < to; i++) {
            String line = body.get(i);
            // Technical noise (ids used for whitelisting, byte sizes) adds nothing
            // to the human reading the alert - the record keeps the full lines.
            sb.append(shorten(line)).append('\n');
        }
        sb.append("```");
        // The range text appears only when paging exists, for example "Showing 19–36 of 40
        // findings".
        if (pages > 1) {
            sb.append("\nShowing ").append(from + 1).append('–').append(to)
              .append(" of ").append(body.size()).append(" findings");
        }
        // The whole page, headline included, is clamped to the description limit.
        return clamp(sb.toString(), DESCRIPTION_LIMIT);
    }

    /**
     * Strips the parts of a finding that only matter for whitelisting/debugging:
     * "(id: …)" and "[NNN B]". The full line stays in the record.
     */
    private static String shorten(String line) {
        // Example: "Foo (id: bar) [512 B]" becomes "Foo". Each pattern also removes the whitespace
        // in front of it.
        String s = line
                .replaceAll("\\s*\\(id: [^)]*\\)", "")
                .replaceAll("\\s*\\[\\d+ B\\]", "");
        // Lines longer than 110 characters keep their first 107 characters plus an ellipsis, 108
        // characters in total.
        return s.length() > 110 ? s.substring(0, 107) + "…" : s;
    }

    /**
     * Every field goes through this helper, so names are capped at 256 and values at 1024.
     */
    private static JsonObject field(String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name", clamp(name, TITLE_LIMIT));
        f.addProperty("value", clamp(value, FIELD_VALUE_LIMIT));
        f.addProperty("inline", inline);
        return f;
    }

    /**
     * Hard-cuts a value to Discord's embed limits, appending a truncation marker.
     */
    private static String clamp(String value, int limit) {
        // A null value becomes an empty string instead of failing.
        if (value == null) return "";
        if (value.length() <= limit) return value;
        // Never leave a code block open: close it after the cut marker.
        boolean inCodeBlock = value.startsWith("```");
        String suffix = inCodeBlock ? "\n… (truncated)\n```" : "\n… (truncated)";
        // Example: limit 256 with the plain suffix of 14 characters gives cut = 242, so the result
        // never exceeds the limit. max(0, …) guards against limits smaller than the suffix.
        int cut = Math.max(0, limit - suffix.length());
        String head = value.substring(0, cut);
        // cut on a line boundary if there is a reasonably near one
        int lastNewline = head.lastIndexOf('\n');
        // The cut is pulled back to a line break only when one lies past the halfway point: with
        // cut 242, a newline at index 130 is used, but one at 100 is not.
        if (lastNewline > cut / 2) head = head.substring(0, lastNewline);
        return head + suffix;
    }

    /**
     * Keeps only the first 12 lines and summarises the rest.
     */
    private static String summarise(String violations) {
        if (violations == null || violations.isBlank()) return "(none)";
        // \R splits on any line-break style. Example: 15 lines return the first 12 plus "… and 3
        // more"; 12 or fewer come back unchanged.
        String[] lines = violations.split("\\R");
        final int MAX = 12;
        if (lines.length <= MAX) return violations;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < MAX; i++) sb.append(lines[i]).append('\n');
        sb.append("… and ").append(lines.length - MAX).append(" more");
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // Buttons
    // ------------------------------------------------------------------

    private static JsonArray buildButtons(UUID uuid, PlayerFlagRecord record) {
        // Two flags drive the whole button layout: banned and false positive.
        boolean banned = record.isBanned();
        boolean fp     = record.isFalsePositive();

        JsonArray row1 = new JsonArray();
        // Paging only when there is more than one page - otherwise pure noise
        int pages = pageCount(record);
        // The pager buttons appear only when there is more than one page.
        boolean paged = pages > 1;
        if (paged) {
            row1.add(button(2, "◀", "pprev_" + uuid, false));
            row1.add(button(2, "▶", "pnext_" + uuid, false));
        }
        // Ore history stays available in every state.
        row1.add(button(1, "⛏️ View Ores", "ores_" + uuid, false));
        // Kick only while the alert is neither banned nor cleared.
        row1.add(button(4, "👞 Kick", "kick_" + uuid, banned || fp));
        // A banned alert swaps Ban for Unban (style 3 success); otherwise Ban is shown but
        // disabled once the alert is marked false positive.
        if (banned) {
            row1.add(button(3, "♻️ Unban", "unban_" + uuid, false));
        } else {
            row1.add(button(4, "🔨 Ban", "ban_" + uuid, fp));
        }

        JsonArray row2 = new JsonArray();
        // A false-positive alert offers only Revert here; an open alert offers the False Positive
        // button, disabled once banned.
        if (fp) {
            // Marked false positive -> offer the undo.
            row2.add(button(1, "↩️ Revert", "unfp_" + uuid, false));
        } else {
            row2.add(button(3, "✅ False Positive", "fp_" + uuid, banned));
            // Partial allowances stay revertible.
            if (record.hasAllowedIds()) {
                // Revert also appears while the alert is open but some ids have already been
                // allowed.
                row2.add(button(1, "↩️ Revert", "unfp_" + uuid, false));
            }
        }
        // Close wipes the record and the message; a re-flag later starts a fresh alert.
        row2.add(button(2, "🗑️ Close Log", "close_" + uuid, false));

        // At most three rows are produced: row1, row2 and the optional select menu.
        JsonArray rows = new JsonArray();
        rows.add(actionRow(row1));
        rows.add(actionRow(row2));

        // Select menu - only needed while something is actually ALLOWABLE and
        // there is more than one entry. A single finding needs no menu: the
        // "✅ False Positive" button IS the allow action already.
        if (!fp && !banned) {
            // total counts open plus already allowed ids. Example: one open and one allowed gives
            // 2, so the menu shows. One finding with none allowed gives 1, so there is no menu.
            JsonArray remaining = flaggedIds(record);
            int total = remaining.size() + record.getWhitelistedIds().size();
            if (!remaining.isEmpty() && total > 1) {
                rows.add(actionRow(selectIds(uuid, remaining)));
            }
        }
        return rows;
    }

    /** The ids still open in this alert (flag reasons that can actually be allowed). */
    private static JsonArray flaggedIds(PlayerFlagRecord record) {
        // One definition of "still open" for both the select menu and the
        // whitelist handler - see DetectionLine.
        List<String> remaining = DetectionLine.remainingTargets(record.getDetections(), record.getWhitelistedIds());
        // This list feeds both the menu options and the count of entries left in
        // doFalsePositiveFor.
        JsonArray out = new JsonArray();
        for (String id : remaining) {
            // Ids past the 25th are not offered in this render.
            if (out.size() >= 25) break; // Discord select-menu limit
            out.add(id);
        }
        return out;
    }

    /** Select menu listing the still-flagged ids. multiSelect(1..n). */
    private static JsonArray selectIds(UUID uuid, JsonArray ids) {
        // Each open id becomes one option whose label and value are the same string.
        JsonArray options = new JsonArray();
        for (JsonElement e : ids) {
            String id = e.getAsString();
            JsonObject opt = new JsonObject();
            // Labels and values are cut to 100 characters, the select-option limit.
            opt.addProperty("label", id.length() > 100 ? id.substring(0, 100) : id);
            opt.addProperty("value", id.length() > 100 ? id.substring(0, 100) : id);
            options.add(opt);
        }
        JsonObject select = new JsonObject();
        // Component type 3 is a string select, and its custom id follows the same action_uuid
        // scheme as the buttons.
        select.addProperty("type", 3);
        select.addProperty("custom_id", "fpsel_" + uuid);
        select.addProperty("placeholder", "False positive? Pick the entries to allow…");
        select.addProperty("min_values", 1);
        // min 1 and max equal to the option count, so staff can pick any non-empty subset in one
        // go.
        select.addProperty("max_values", options.size());
        select.add("options", options);

        JsonArray row = new JsonArray();
        row.add(select);
        return row;
    }

    /**
     * Bans every other Minecraft account seen on the same machine as the
     * flagged player. Called from the ban button when the linked-accounts
     * feature is enabled. Returns how many accounts were actually banned.
     */
    private static int banLinkedAccounts(UUID uuid, String moderator, String reason) {
        // Both gates return 0 before anything is touched. It is called from inside doBan's
        // server-thread task, so the ban list and connections are changed on the server thread.
        if (!AntiXrayConfig.banLinkedAccounts()) return 0;
        if (minecraftServer == null) return 0;
        int count = 0;
        for (TokenRegistry.Link link : TokenRegistry.linkedAccounts(uuid)) {
            // Accounts already on the ban list are skipped, so the count covers only new bans.
            if (minecraftServer.getPlayerList().getBans()
                    .isBanned(new GameProfile(link.uuid(), link.name()))) continue;
            GameProfile profile = new GameProfile(link.uuid(), link.name());
            // Null creation and expiry dates are passed; a null expiry makes the entry permanent.
            // The main ban's reason gets " (linked account)" appended.
            minecraftServer.getPlayerList().getBans().add(new UserBanListEntry(
                    profile, null, moderator, null, reason + " (linked account)"));
            count++;
            // Kick them too if they happen to be online.
            ServerPlayer online = minecraftServer.getPlayerList().getPlayer(link.uuid());
            if (online != null) {
                // Linked accounts that are online are disconnected, with "linked account" in the
                // highlighted slot of the ban template.
                online.connection.disconnect(coloredScreen(AntiXrayConfig.getBanMessageTemplate(),
                        "linked account", ChatFormatting.RED, ChatFormatting.GOLD));
            }
        }
        return count;
    }

    private static JsonObject actionRow(JsonArray components) {
        // Type 1 is an action row, the container Discord requires around buttons and selects.
        JsonObject row = new JsonObject();
        row.addProperty("type", 1);
        row.add("components", components);
        return row;
    }

    private static JsonObject button(int style, String label, String customId, boolean disabled) {
        JsonObject b = new JsonObject();
        // Type 2 is a button. "disabled" is written only when true, so enabled buttons carry no
        // such key.
        b.addProperty("type", 2);
        b.addProperty("style", style);
        b.addProperty("label", label);
        b.addProperty("custom_id", customId);
        if (disabled) b.addProperty("disabled", true);
        return b;
    }

    // ------------------------------------------------------------------
    // Interaction handler
    // ------------------------------------------------------------------

    private static void onInteraction(JsonObject interaction) {
        // Only message-component interactions (buttons, select menus) carry our payload.
        if (!interaction.has("type") || interaction.get("type").getAsInt() != 3) return;
        // All later branches reply through the bot, so nothing is handled without one.
        if (bot == null) return;

        // The interaction id and token are what every reply is tied to.
        String iId    = interaction.get("id").getAsString();
        String iToken = interaction.get("token").getAsString();
        // Taken before dispatch so that bans and ban logs can name who clicked.
        String moderator = extractModerator(interaction);

        JsonObject data = interaction.getAsJsonObject("data");
        // Components without a custom id carry nothing to dispatch on.
        if (data == null || !data.has("custom_id")) return;
        String customId = data.get("custom_id").getAsString();
        // Without a message object the id stays null, and every edit or delete below is skipped.
        String messageId = interaction.has("message")
                ? interaction.getAsJsonObject("message").get("id").getAsString() : null;

        // Limit 2 splits only at the first underscore: "fpsel_<uuid>" gives ["fpsel", uuid]. UUID
        // text contains hyphens, never underscores.
        String[] parts = customId.split("_", 2);
        if (parts.length != 2) return;
        String action = parts[0];

        // Every custom id ends in the player's UUID.
        UUID uuid;
        // A malformed UUID gets an error reply instead of an exception.
        try { uuid = UUID.fromString(parts[1]); }
        catch (IllegalArgumentException e) {
            bot.respondInteraction(iId, iToken, "❌ Invalid UUID in button.");
            return;
        }

        // null after Close, after a server restart, for alt-alert buttons, or when the first send
        // never returned an id. Each handler deals with the null itself.
        PlayerFlagRecord record = activeRecords.get(uuid);

        switch (action) {
            case "pprev", "pnext" -> {
                if (record == null) {
                    bot.respondInteraction(iId, iToken, "❌ This log is no longer active.");
                    return;
                }
                // The page count is recomputed from the current findings before moving, so
                // nextPage and prevPage receive the current bounds.
                int pages = pageCount(record);
                if ("pnext".equals(action)) record.nextPage(pages);
                else record.prevPage(pages);
                // The click is answered first; the embed edit follows only when the message id is
                // known.
                bot.respondInteraction(iId, iToken, "Page " + (record.getPage() + 1) + "/" + pages);
                if (messageId != null) {
                    bot.editMessage(AntiXrayConfig.getChannelId(), messageId,
                            buildAlertBody(record.getPlayerName(), uuid, record));
                }
            }

            case "ores" -> {
                // Capped to stay below Discord's 2000-character message limit.
                String stats = OreLogger.summary(uuid, 15);
                // Example: a 2500-character summary keeps its first 1800 characters plus a note,
                // which leaves room for the header and code fences.
                String discordSafe = stats.length() > 1800
                        ? stats.substring(0, 1800) + "\n… (truncated, see /clientaudit ores)"
                        : stats;
                bot.respondInteraction(iId, iToken,
                        "⛏️ **Ore history (all sessions):**\n```\n" + discordSafe + "\n```");
            }

            case "altclose" -> {
                // Only the alt map is touched; an open violation alert for the same player stays.
                altRecords.remove(uuid);
                if (messageId != null) bot.deleteMessage(AntiXrayConfig.getChannelId(), messageId);
                bot.respondInteraction(iId, iToken, "✅ Alt link closed.");
            }

            case "close" -> {
                // The record goes first, so a later report for this player starts a fresh alert.
                activeRecords.remove(uuid);
                if (messageId != null) bot.deleteMessage(AntiXrayConfig.getChannelId(), messageId);
                bot.respondInteraction(iId, iToken, "✅ Log closed and record deleted.");
            }

            case "kick" -> doKick(uuid, iId, iToken, record);

            case "ban" -> doBan(uuid, iId, iToken, messageId, record, moderator);

            case "unban" -> doUnban(uuid, iId, iToken, messageId, record);

            case "fpsel" -> {
                // Select-menu callback: the chosen ids arrive as data.values.
                JsonArray chosen = data.has("values") ? data.getAsJsonArray("values") : new JsonArray();
                doFalsePositiveFor(uuid, iId, iToken, messageId, record, chosen);
            }

            case "fp" -> doFalsePositive(uuid, iId, iToken, messageId, record);

            case "unfp" -> doRevertFalsePositive(uuid, iId, iToken, messageId, record);

            default -> { /* unknown button -> ignore */ }
        }
    }

    // ------------------------------------------------------------------
    // Moderation actions
    // ------------------------------------------------------------------

    private static void doKick(UUID uuid, String iId, String iToken, PlayerFlagRecord record) {
        // Kick, ban and unban all refuse to act while no server is set.
        if (minecraftServer == null) {
            bot.respondInteraction(iId, iToken, "❌ Action failed: server offline.");
            return;
        }
        // Without a record the kick screen says "unauthorized mod".
        String detected = record != null ? record.getLastViolation() : "unauthorized mod";
        // The reply goes out before the server-thread work, so it says the same thing whether or
        // not the player is online.
        bot.respondInteraction(iId, iToken, "👞 Kick command sent.");
        // Player lookup and disconnect run on the server thread through execute.
        minecraftServer.execute(() -> {
            ServerPlayer player = minecraftServer.getPlayerList().getPlayer(uuid);
            // An offline player is simply not kicked, and nothing is reported back.
            if (player != null) {
                player.connection.disconnect(coloredScreen(AntiXrayConfig.getKickMessageTemplate(),
                        detected, ChatFormatting.YELLOW, ChatFormatting.RED));
            }
        });
    }

    private static void doBan(UUID uuid, String iId, String iToken, String messageId,
                              PlayerFlagRecord record, String moderator) {
        // Checked first so that no embed or ban log claims a ban that cannot happen.
        if (minecraftServer == null) {
            bot.respondInteraction(iId, iToken, "❌ Action failed: server offline.");
            return;
        }
        // Without a record, the ban falls back to "unauthorized mod", the UUID as name and "n/a"
        // for ore stats.
        String violation = record != null ? record.getLastViolation() : "unauthorized mod";
        String name      = record != null ? record.getPlayerName() : uuid.toString();
        // Newlines become commas so the stats read as one line in the ban-log field.
        String oreStats  = record != null ? record.getOreStatsAsString().replace("\n", ", ") : "n/a";

        // Replied before the work below, since the ban itself is queued on the server thread.
        bot.respondInteraction(iId, iToken, "🔨 Player banned. Log kept for evidence.");

        // Move the embed over to BANNED state right away.
        if (record != null && messageId != null) {
            // The embed switches to banned only when both the record and the message id are known.
            record.markBanned(moderator);
            bot.editMessage(AntiXrayConfig.getChannelId(), messageId,
                    buildAlertBody(name, uuid, record));
        }
        // The ban log is sent from the interaction thread, not the server thread.
        if (AntiXrayConfig.hasBanLogChannel()) {
            postBanLog(name, uuid, violation, oreStats, moderator);
        }

        // Execute the ban on the actual server thread.
        minecraftServer.execute(() -> {
            ServerPlayer player = minecraftServer.getPlayerList().getPlayer(uuid);
            // An offline player is banned by UUID with a null name.
            GameProfile profile = player != null ? player.getGameProfile() : new GameProfile(uuid, null);
            // The ban list is plain text - paint the reason with legacy § codes
            // (red base, gold bold %detected% - same scheme as the kick screen).
            String reason = legacyReason(AntiXrayConfig.getBanMessageTemplate(), violation, "§c", "§6§l");
            // Created with the clicking moderator as source and no expiry date.
            UserBanListEntry entry = new UserBanListEntry(profile, null, moderator, null, reason);
            minecraftServer.getPlayerList().getBans().add(entry);
            // Linked accounts receive the same coloured reason, with their suffix appended.
            int alsoBanned = banLinkedAccounts(uuid, moderator, reason);
            if (alsoBanned > 0) {
                System.out.println("[X-SHIELD] Also banned " + alsoBanned + " account(s) from the same machine as " + name + ".");
            }
            // The disconnect screen uses components, while the stored reason uses § codes; both
            // use the same template.
            if (player != null) {
                player.connection.disconnect(coloredScreen(AntiXrayConfig.getBanMessageTemplate(),
                        violation, ChatFormatting.RED, ChatFormatting.GOLD));
            }
        });
    }

    private static void doUnban(UUID uuid, String iId, String iToken, String messageId,
                                PlayerFlagRecord record) {
        if (minecraftServer == null) {
            bot.respondInteraction(iId, iToken, "❌ Action failed: server offline.");
            return;
        }
        // Replied before the queued removal, so a failure there shows up only in stderr.
        bot.respondInteraction(iId, iToken, "♻️ Player unbanned.");
        if (record != null && messageId != null) {
            // The embed goes back to an open state only when the record and message id are known.
            record.markUnbanned();
            bot.editMessage(AntiXrayConfig.getChannelId(), messageId,
                    buildAlertBody(record.getPlayerName(), uuid, record));
        }
        minecraftServer.execute(() -> {
            try {
                // Remove by UUID plus the recorded name, if there is a record.
                String name = record != null ? record.getPlayerName() : null;
                // The entry is removed by a profile built from the UUID and, if known, the
                // recorded name.
                minecraftServer.getPlayerList().getBans().remove(new GameProfile(uuid, name));
            } catch (Throwable t) {
                System.err.println("[X-SHIELD] Unban failed: " + t.getMessage());
            }
        });
    }

    /**
     * Allows only the entries the staff picked in the select menu: writes them
     * to the config whitelist so the next scan stops flagging them, and marks
     * them as allowed in the live record so the embed no longer lists them as open.
     */
    private static void doFalsePositiveFor(UUID uuid, String iId, String iToken, String messageId,
                                           PlayerFlagRecord record, JsonArray chosen) {
        // Allowing needs a live record, because the allowed ids are stored on it.
        if (record == null) {
            bot.respondInteraction(iId, iToken, "❌ Record not found.");
            return;
        }
        // An empty choice is answered without changing anything.
        if (chosen.isEmpty()) {
            bot.respondInteraction(iId, iToken, "Nothing selected.");
            return;
        }

        // Sanitize once, use everywhere - record, whitelist and the reply text
        // must name the exact same ids.
        List<String> ids = new ArrayList<>();
        // Values are trimmed, blanks are skipped and duplicates are kept out, so the record, the
        // whitelist and the reply all name the same ids.
        for (JsonElement e : chosen) {
            String v = e.getAsString().trim();
            if (!v.isBlank() && !ids.contains(v)) ids.add(v);
        }
        String info = String.join(", ", ids);

        // The record is updated before the embed is re-rendered, so the menu and the status field
        // reflect the new allowances.
        record.allowIds(new ArrayList<>(ids));
        if (messageId != null) {
            bot.editMessage(AntiXrayConfig.getChannelId(), messageId,
                    buildAlertBody(record.getPlayerName(), uuid, record));
        }

        // Counted after allowIds, so it shows what is still open; it can read at most 25, the cap
        // in flaggedIds.
        int left = flaggedIds(record).size();
        // Example: left = 1 gives "1 more entry", and left = 3 gives "3 more entries".
        bot.respondInteraction(iId, iToken,
                "✅ Allowed from now on: **" + info + "**"
                        + (left > 0 ? "\n" + left + " more entr" + (left == 1 ? "y" : "ies")
                                + " still flagged - pick them from the menu whenever you want."
                                : "\nNothing left flagged in this alert.")
                        + "\nMisklick? Einfach auf **Revert** klicken.");

        // Persist to the config, on the server thread when there is one.
        Runnable write = () -> {
            // Writes each chosen id to the configuration whitelist.
            for (String id : ids) AntiXrayConfig.addModIdToWhitelist(id);
        };
        // The config write goes to the server thread when one exists, and runs inline when there
        // is none.
        if (minecraftServer != null) minecraftServer.execute(write);
        else write.run();
    }

    private static void doFalsePositive(UUID uuid, String iId, String iToken, String messageId,
                                        PlayerFlagRecord record) {
        if (record == null) {
            bot.respondInteraction(iId, iToken, "❌ Record not found.");
            return;
        }

        // Derive the whitelist ids from what was ACTUALLY detected - see
        // DetectionLine.whitelistTarget.
        Set<String> tokens = new LinkedHashSet<>();
        // Set when any detection line is a resource pack, so the reply can warn that a pack name
        // was whitelisted.
        boolean anyPack = false;
        // A LinkedHashSet drops repeated ids but keeps them in detection order for the reply.
        for (String v : record.getDetections()) {
            if (v.startsWith("[RESOURCEPACK]")) anyPack = true;
            String token = DetectionLine.whitelistTarget(v);
            // Lines that yield no whitelist target are left out; if none yield one, the info reads
            // "(nothing parseable)".
            if (!token.isBlank()) tokens.add(token);
        }
        String info = tokens.isEmpty() ? "(nothing parseable)" : String.join(", ", tokens);

        // The record stores both the human text and the exact id list, and the revert uses the id
        // list.
        record.markFalsePositive(info, new ArrayList<>(tokens));

        if (messageId != null) {
            bot.editMessage(AntiXrayConfig.getChannelId(), messageId,
                    buildAlertBody(record.getPlayerName(), uuid, record));
        }

        StringBuilder msg = new StringBuilder("✅ Marked as false positive.\n");
        msg.append("Whitelisted in config: **").append(info).append("**");
        // The warning appears only when a resource-pack line was among the detections.
        if (anyPack) {
            msg.append("\n⚠️ A resource pack was whitelisted by name — verify in xshield-server.toml.");
        }
        msg.append("\nMisklick? Einfach auf **Revert** klicken.");
        bot.respondInteraction(iId, iToken, msg.toString());
        // Persist to the config, on the server thread when there is one.
        Runnable write = () -> { for (String t : tokens) AntiXrayConfig.addModIdToWhitelist(t); };
        // Same threading rule as in doFalsePositiveFor.
        if (minecraftServer != null) minecraftServer.execute(write);
        else write.run();
    }

    /**
     * Undo of the false-positive button: removes exactly the ids this alert
     * whitelisted from the config and reopens the record.
     */
    private static void doRevertFalsePositive(UUID uuid, String iId, String iToken, String messageId,
                                              PlayerFlagRecord record) {
        if (record == null) {
            bot.respondInteraction(iId, iToken, "❌ Record not found.");
            return;
        }
        // Keyed by ids - the human info string may contain a resource pack NAME,
        // which is not a whitelist entry.
        List<String> ids = record.getWhitelistedIds();
        // The ids are read before the record is reopened, and the config removal below works from
        // that list.
        record.markUnFalsePositive();

        if (messageId != null) {
            bot.editMessage(AntiXrayConfig.getChannelId(), messageId,
                    buildAlertBody(record.getPlayerName(), uuid, record));
        }

        // An empty id list reads "(none)" in the reply.
        String info = ids.isEmpty() ? "(none)" : String.join(", ", ids);
        bot.respondInteraction(iId, iToken, "↩️ Reverted. Wieder aus der whitelist entfernt: **"
                + info + "**");
        // Removes each id from the config whitelist, on the server thread when one exists.
        Runnable write = () -> { for (String t : ids) AntiXrayConfig.removeModIdFromWhitelist(t); };
        if (minecraftServer != null) minecraftServer.execute(write);
        else write.run();
    }

    // ------------------------------------------------------------------
    // Ban-log channel
    // ------------------------------------------------------------------

    private static void postBanLog(String name, UUID uuid, String violation, String oreStats, String moderator) {
        // Only the ban-log channel receives this embed, and no buttons are attached.
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "🔨 Ban Record: " + name);
        embed.addProperty("color", COLOR_BANNED);

        JsonArray fields = new JsonArray();
        fields.add(field("Player", name + "\n`" + uuid + "`", false));
        // The Detected value starts with ```, so clamp closes the code block if it has to cut the
        // value.
        fields.add(field("Detected", "```\n" + violation + "\n```", false));
        fields.add(field("Ore stats", oreStats, false));
        fields.add(field("Banned by", moderator, false));
        embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "X-SHIELD Ban Log");
        embed.add("footer", footer);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        // The returned message id is not kept; ban logs are never edited.
        bot.sendMessage(AntiXrayConfig.getBanLogChannelId(), body);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static String extractModerator(JsonObject interaction) {
        // Any parsing problem ends in the generic "a moderator" rather than stopping the ban.
        try {
            JsonObject user = null;
            // Guild clicks carry member.user; other clicks carry user at the top level.
            if (interaction.has("member") && !interaction.get("member").isJsonNull()) {
                JsonObject member = interaction.getAsJsonObject("member");
                if (member.has("user")) user = member.getAsJsonObject("user");
            } else if (interaction.has("user")) {
                user = interaction.getAsJsonObject("user");
            }
            if (user == null) return "a moderator";
            // global_name wins over username when it is present and not null.
            if (user.has("global_name") && !user.get("global_name").isJsonNull()) {
                return user.get("global_name").getAsString();
            }
            if (user.has("username")) return user.get("username").getAsString();
            return "a moderator";
        } catch (Exception e) {
            return "a moderator";
        }
    }

    /**
     * Builds a disconnect screen where the text replacing the {@code %detected%}
     * placeholder is painted in {@code highlight} and bold, the rest of the text
     * in {@code base}.
     */
    private static Component coloredScreen(String template, String detected,
                                           ChatFormatting base, ChatFormatting highlight) {
        MutableComponent out = Component.empty();
        // The -1 limit keeps trailing empty segments: "Banned: %detected%" gives ["Banned: ", ""].
        // The detected text is therefore still added after the last real segment. A template
        // without the placeholder never shows it.
        String[] segments = template.split("%detected%", -1);
        for (int i = 0; i < segments.length; i++) {
            // Empty segments add nothing, so adjacent placeholders produce no empty styled parts.
            if (!segments[i].isEmpty()) {
                out.append(Component.literal(segments[i]).withStyle(base));
            }
            if (i < segments.length - 1) {
                out.append(Component.literal(detected).withStyle(highlight, ChatFormatting.BOLD));
            }
        }
        return out;
    }

    /**
     * Same scheme as {@link #coloredScreen}, but as a legacy '§' string for
     * plain-text targets like the ban list. base is emitted at the start and
     * after the placeholder so the formatting survives it.
     */
    private static String legacyReason(String template, String detected, String base, String highlight) {
        // Example: "Banned for %detected%!" with §c and §6§l gives "§cBanned for
        // §6§l<detected>§c!". Re-emitting the colour code after the placeholder clears the bold.
        return base + template.replace("%detected%", highlight + detected + base);
    }

    private static String safe(String s) {
        // null becomes "unknown" so the status text never shows "null".
        return s == null ? "unknown" : s;
    }
}
