/*
 * Keeps a persisted map of player bans, each holding the flagged file hashes, reasons, an offense
 * count and an optional expiry, and interprets them under the ban mode read from AntiXrayConfig.
 * The map is filled lazily by load() on the first read or write, which reads bans.json and then
 * folds in entries from the older text file; every change is written back in full by save(). Login
 * goes through shouldBlockLogin(), fresh scan results through checkStillOffending(), which can
 * lift a ban, and buildScreen() builds the text shown to a blocked player. Expired bans are
 * deleted whenever a lookup meets them or pruneExpired() runs.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Bans keyed on the actual flagged file contents, not on anything a user can edit.
 *
 * Bans store the SHA-256 of each flagged file plus an optional expiry timestamp.
 */
public class TempBanManager {

    /**
     * JSON object keyed by UUID string, each value holding name, bannedAt, expiresAt, offenses,
     * hashes and reasons, as written by save() and read by load(). Under the game's config folder
     * like the other stores, not the working directory, which need not be the game directory.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("bans.json");
    /**
     * Read only by migrateOldFormat(); renamed to temp_bans.txt.migrated once at least one entry
     * has been migrated.
     */
    private static final Path OLD_FILE = FILE.resolveSibling("temp_bans.txt");

    /**
     * The mode is read from AntiXrayConfig on every check rather than stored in the entry, so
     * changing it changes how existing bans are treated.
     */
    public enum BanMode {
        UNTIL_REMOVED,
        TIMED,
        UNTIL_REMOVED_OR_EXPIRED,
        PERMANENT
    }

    public record BanEntry(
            UUID uuid,
            String playerName,
            long bannedAt,
            long expiresAt,
            Set<String> blockedHashes,
            List<String> reasons,
            int offenseCount
    ) {
        /**
         * An expiresAt of 0 or less means no time limit, so such an entry never expires.
         */
        public boolean isExpired() {
            return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
        }

        public long minutesLeft() {
            if (expiresAt <= 0) return -1;
            long ms = expiresAt - System.currentTimeMillis();
            // Adds one so a partial minute is never shown as 0; for example 90 000 ms left gives 1
            // + 1 = 2.
            return ms <= 0 ? 0 : (ms / 60_000L) + 1;
        }
    }

    /**
     * Holds all bans once loaded; the flag is set at the end of load(), also when it failed, so a
     * failed load is not retried by later calls.
     */
    private static final ConcurrentHashMap<UUID, BanEntry> banned = new ConcurrentHashMap<>();
    private static volatile boolean loaded = false;

    // ==================== CHECKS ====================

    /**
     * Called during login.
     *
     * Bans that lift once the flagged files are removed never block here; they are
     * enforced from checkStillOffending(), where a scan result exists. Timed and
     * permanent bans block.
     */
    public static boolean shouldBlockLogin(UUID uuid) {
        BanEntry e = get(uuid);
        if (e == null) return false;
        // Finding an expired entry deletes it and rewrites the file as a side effect of the check.
        if (e.isExpired()) { unban(uuid); return false; }

        // The switch expression covers every BanMode constant with no default, so adding a mode
        // requires a case here.
        return switch (AntiXrayConfig.getBanMode()) {
            case UNTIL_REMOVED -> false;
            case TIMED, PERMANENT -> true;
            case UNTIL_REMOVED_OR_EXPIRED -> false;
        };
    }

    /**
     * Is this player currently banned? Unlike {@link #shouldBlockLogin}, this answers
     * purely from stored state, regardless of the ban mode.
     */
    public static boolean isBanned(UUID uuid) {
        BanEntry e = get(uuid);
        if (e == null) return false;
        if (e.isExpired()) {
            unban(uuid);
            return false;
        }
        return true;
    }

    public static BanEntry get(UUID uuid) {
        if (!loaded) loadOnce();
        return banned.get(uuid);
    }

    /**
     * Re-check a live ban against a fresh scan. In the file-based modes the ban lifts
     * the moment none of the previously flagged files are present any more.
     *
     * Returns the ban's reasons while it still applies (empty list = clear to rejoin).
     */
    public static List<String> checkStillOffending(UUID uuid, Set<String> currentHashes) {
        BanEntry e = get(uuid);
        if (e == null) return List.of();
        if (e.isExpired()) { unban(uuid); return List.of(); }

        // Timed and permanent bans ignore the scan and keep returning the stored reasons until
        // expiry or unban().
        if (AntiXrayConfig.getBanMode() == BanMode.PERMANENT) return e.reasons();
        if (AntiXrayConfig.getBanMode() == BanMode.TIMED) return e.reasons();

        // UNTIL_REMOVED and hybrid modes: check file hashes.
        // Bans recorded with no hashes cannot be lifted by removing files; they only end on expiry.
        if (e.blockedHashes().isEmpty()) {
            return e.isExpired() ? List.of() : e.reasons();
        }

        // Example: blocked hashes {A, B} and a scan with {B, C} leave B still present, so the ban
        // stays.
        List<String> stillThere = new ArrayList<>();
        for (String hash : e.blockedHashes()) {
            if (currentHashes.contains(hash)) stillThere.add(shortHash(hash));
        }

        // The entry is removed entirely, so a later ban for this player counts as offense 1 again.
        if (stillThere.isEmpty()) {
            unban(uuid);
            System.out.println("[X-SHIELD] Ban lifted for " + e.playerName()
                    + " — flagged files were removed.");
            return List.of();
        }
        return e.reasons();
    }

    // ==================== WRITES ====================

    public static void ban(UUID uuid, String playerName, List<String> flaggedItems) {
        // A ban without hashes cannot be lifted by removing files; checkStillOffending() keeps
        // returning its reasons until it expires or unban() is called.
        ban(uuid, playerName, flaggedItems, Set.of());
    }

    public static void ban(UUID uuid, String playerName, List<String> flaggedItems, Set<String> blockedHashes) {
        if (!loaded) loadOnce();

        BanEntry existing = banned.get(uuid);
        // Counts only from an entry still stored; once a ban was lifted, expired or unbanned, the
        // count restarts at 1.
        int offenses = existing == null ? 1 : existing.offenseCount() + 1;

        long now = System.currentTimeMillis();
        long expires = 0;
        BanMode mode = AntiXrayConfig.getBanMode();

        if (mode == BanMode.TIMED || mode == BanMode.UNTIL_REMOVED_OR_EXPIRED) {
            long minutes = AntiXrayConfig.getBanDurationMinutes();
            if (AntiXrayConfig.escalateRepeatOffenders() && offenses > 1) {
                // Example: 60 minutes, third offense, maximum factor 5 gives 60 × 3 = 180 minutes;
                // a seventh offense is capped at 60 × 5 = 300.
                minutes *= Math.min(offenses, AntiXrayConfig.getMaxEscalationFactor());
            }
            expires = now + minutes * 60_000L;
        }
        // UNTIL_REMOVED and PERMANENT leave expires = 0 (no time limit)

        banned.put(uuid, new BanEntry(
                uuid, playerName, now, expires,
                new HashSet<>(blockedHashes), new ArrayList<>(flaggedItems), offenses
        ));
        // Every ban rewrites the whole file.
        save();

        System.out.println("[X-SHIELD] Banned " + playerName + " (offense #" + offenses
                + ", mode " + mode
                + (expires > 0 ? ", expires in " + ((expires - now) / 60_000L) + " min" : "")
                + ", " + blockedHashes.size() + " blocked file(s))");
    }

    public static void unban(UUID uuid) {
        if (!loaded) loadOnce();
        if (banned.remove(uuid) != null) save();
    }

    public static Collection<BanEntry> all() {
        if (!loaded) loadOnce();
        // Read-only view over the live map, so it reflects later bans and removals.
        return Collections.unmodifiableCollection(banned.values());
    }

    // ==================== MESSAGES ====================

    public static String buildScreen(BanEntry e, List<String> stillOffending) {
        StringBuilder sb = new StringBuilder();
        sb.append(AntiXrayConfig.getBanScreenTitle()).append("\n\n");

        if (!e.reasons().isEmpty()) {
            sb.append("Detected:\n");
            for (String r : e.reasons()) sb.append("  - ").append(r).append('\n');
            sb.append('\n');
        }

        BanMode mode = AntiXrayConfig.getBanMode();
        switch (mode) {
            case UNTIL_REMOVED, UNTIL_REMOVED_OR_EXPIRED -> {
                sb.append("Remove the file(s) listed above and simply rejoin.\n");
                sb.append("The ban lifts itself as soon as they are gone.\n");
                // minutesLeft() is -1 when there is no expiry, so this line appears only for bans
                // carrying a timestamp.
                if (mode == BanMode.UNTIL_REMOVED_OR_EXPIRED
                        && e.minutesLeft() >= 0) {
                    sb.append("It also expires on its own in ").append(e.minutesLeft()).append(" minute(s).\n");
                }
            }
            case TIMED -> sb.append("You can rejoin in ").append(e.minutesLeft()).append(" minute(s).\n");
            case PERMANENT -> sb.append("This ban has to be lifted by an administrator.\n");
        }

        String appeal = AntiXrayConfig.getAppealText();
        if (!appeal.isEmpty()) sb.append('\n').append(appeal);

        return sb.toString();
    }

    private static String shortHash(String hash) {
        // For example a 64-character hash becomes its first 12 characters followed by an ellipsis.
        return hash.length() > 12 ? hash.substring(0, 12) + "…" : hash;
    }

    // ==================== PERSISTENCE ====================

    /** The lazy first load; checked under the lock, so nobody reads the map while it is filled. */
    private static synchronized void loadOnce() {
        if (!loaded) load();
    }

    public static synchronized void load() {
        // Clearing first makes a repeated call a full reload that discards the in-memory state.
        banned.clear();

        try {
            if (Files.exists(FILE)) {
                JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
                for (String key : root.keySet()) {
                    // Per-entry catch: a bad UUID key or a wrongly typed field skips only that
                    // ban.
                    try {
                        UUID uuid = UUID.fromString(key);
                        JsonObject o = root.getAsJsonObject(key);
                        Set<String> hashes = new HashSet<>();
                        if (o.has("hashes")) {
                            for (JsonElement el : o.getAsJsonArray("hashes")) hashes.add(el.getAsString());
                        }
                        List<String> reasons = new ArrayList<>();
                        if (o.has("reasons")) {
                            for (JsonElement el : o.getAsJsonArray("reasons")) reasons.add(el.getAsString());
                        }
                        banned.put(uuid, new BanEntry(
                                uuid,
                                o.has("name") ? o.get("name").getAsString() : "unknown",
                                o.has("bannedAt") ? o.get("bannedAt").getAsLong() : 0,
                                o.has("expiresAt") ? o.get("expiresAt").getAsLong() : 0,
                                hashes, reasons,
                                o.has("offenses") ? o.get("offenses").getAsInt() : 1
                        ));
                    } catch (Exception ignored) { }
                }
            }

            // One-time migration from the old UUID-only text format.
            // Old bans had no file hashes, so they are given a timed expiry.
            migrateOldFormat();
        } catch (Exception e) {
            System.err.println("[X-SHIELD] Failed to load bans: " + e.getMessage());
            // The next save rewrites bans.json, so the unreadable file is kept beside it.
            try {
                if (Files.exists(FILE)) Files.move(FILE, FILE.resolveSibling("bans.json.broken"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) { }
        }
        loaded = true;
    }

    private static void migrateOldFormat() {
        if (!Files.exists(OLD_FILE)) return;
        try {
            List<String> lines = Files.readAllLines(OLD_FILE);
            int migrated = 0;
            int i = 0;
            // Expects a line "UUID:<uuid>" followed by lines beginning with two spaces and "- ",
            // each giving one reason; any other line is skipped.
            while (i < lines.size()) {
                String line = lines.get(i).trim();
                if (!line.startsWith("UUID:")) {
                    i++;
                    continue;
                }
                try {
                    UUID uuid = UUID.fromString(line.substring(5).trim());
                    List<String> items = new ArrayList<>();
                    i++;
                    // The item test uses the untrimmed line, so the exact two-space indent is
                    // required.
                    while (i < lines.size() && lines.get(i).startsWith("  - ")) {
                        items.add(lines.get(i).substring(4).trim());
                        i++;
                    }
                    // Bans already loaded from bans.json win over the old file.
                    if (!banned.containsKey(uuid)) {
                        long expires = System.currentTimeMillis()
                                + AntiXrayConfig.getBanDurationMinutes() * 60_000L;
                        banned.put(uuid, new BanEntry(
                                uuid, "migrated", System.currentTimeMillis(), expires,
                                Set.of(), items, 1
                        ));
                        migrated++;
                    }
                } catch (IllegalArgumentException ignored) {
                    // An unparsable UUID skips only its header line; its item lines are then
                    // passed over by the outer loop because they lack the UUID: prefix.
                    i++;
                }
            }
            if (migrated > 0) {
                // Renaming the old file stops the migration repeating on the next load; when
                // nothing was migrated it stays and is parsed again each load.
                save();
                Files.move(OLD_FILE, OLD_FILE.resolveSibling("temp_bans.txt.migrated"),
                        StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[X-SHIELD] Migrated " + migrated + " old ban(s). "
                        + "They had no file hashes, so they now expire on time instead of lasting forever.");
            }
        } catch (IOException e) {
            System.err.println("[X-SHIELD] Failed to migrate old bans: " + e.getMessage());
        }
    }

    /**
     * Synchronized like load(); a failed write is only logged and the in-memory bans stay as they
     * are.
     */
    private static synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject root = new JsonObject();
            banned.forEach((uuid, e) -> {
                JsonObject o = new JsonObject();
                o.addProperty("name", e.playerName());
                o.addProperty("bannedAt", e.bannedAt());
                o.addProperty("expiresAt", e.expiresAt());
                o.addProperty("offenses", e.offenseCount());
                JsonArray hashes = new JsonArray();
                e.blockedHashes().forEach(hashes::add);
                o.add("hashes", hashes);
                JsonArray reasons = new JsonArray();
                e.reasons().forEach(reasons::add);
                o.add("reasons", reasons);
                root.add(uuid.toString(), o);
            });
            // Overwrites the whole file with the current map.
            Files.writeString(FILE, root.toString());
        } catch (IOException e) {
            System.err.println("[X-SHIELD] Failed to save bans: " + e.getMessage());
        }
    }

    /** Drop expired bans. */
    public static void pruneExpired() {
        if (!loaded) loadOnce();
        int before = banned.size();
        banned.entrySet().removeIf(en -> en.getValue().isExpired());
        if (banned.size() != before) {
            save();
            // The count is the size difference, so it equals the number of entries removeIf
            // deleted.
            System.out.println("[X-SHIELD] Cleared " + (before - banned.size()) + " expired ban(s).");
        }
    }

    public static String getFlaggedItems(UUID uuid) {
        BanEntry e = get(uuid);
        if (e == null || e.reasons().isEmpty()) return "Unknown reason";
        StringBuilder sb = new StringBuilder();
        for (String item : e.reasons()) sb.append("  - ").append(item).append('\n');
        // stripTrailing drops the final newline so the list can be embedded directly in other
        // text.
        return sb.toString().stripTrailing();
    }
}
