/*
 * Holds the running moderation state for one flagged player. It counts every flag and keeps the
 * last ten violation texts, per-ore mining counts and a deduplicated detection list with verdict
 * lines first. It also keeps a page index and the ban and false-positive marks, along with an ID
 * whitelist. The detection list and the whitelist are locked on themselves and handed out only as
 * copies, while the simple marks and counters are volatile fields read and written directly. Each
 * new report goes through updateDetections, which merges findings and also counts the sighting and
 * stamps its time under the detection list's lock.
 */
package com.cysalin.clientaudit.antixray.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerFlagRecord {
    /**
     * Not final: setMessageId replaces it after construction.
     */
    private String messageId;
    private final String playerName;
    /**
     * Counts every violation ever added, unlike recentViolations, which is capped.
     */
    private int totalFlags;
    /**
     * Capped at ten entries by addViolation, which drops the oldest.
     */
    private final List<String> recentViolations = new ArrayList<>();
    private final ConcurrentHashMap<String, Integer> minedOres = new ConcurrentHashMap<>();
    private final List<String> detections = new ArrayList<>();

    /**
     * Zero-based page index, wrapped into range by nextPage and prevPage.
     */
    private volatile int page = 0;
    /**
     * Starts at 0 because the first report's updateDetections counts the first sighting.
     */
    private volatile int seenCount = 0;
    private volatile long lastSeenAt = System.currentTimeMillis();
    private volatile boolean banned = false;
    private volatile String bannedBy = null;
    private volatile boolean falsePositive = false;
    private volatile String falsePositiveInfo = null;

    private final List<String> whitelistedIds = new ArrayList<>();

    public PlayerFlagRecord(String messageId, String playerName, String initialViolation) {
        this.messageId = messageId;
        this.playerName = playerName;
        this.totalFlags = 1;
        this.recentViolations.add(initialViolation);
    }

    /**
     * Merges fresh lines into the detection list without duplicates, keeping verdict lines (those
     * starting with "evidence ") ahead of the rest.
     */
    public void updateDetections(List<String> fresh) {
        synchronized (detections) {
            if (fresh != null && !fresh.isEmpty()) {

                // A fresh verdict supersedes every previous one
                boolean freshHasVerdict = fresh.stream().anyMatch(l -> l.startsWith("evidence "));
                if (freshHasVerdict) {
                    // Only old verdict lines are dropped; earlier non-verdict findings stay and
                    // accumulate.
                    detections.removeIf(l -> l.startsWith("evidence "));
                }

                for (String line : fresh) {
                    // A line already present is skipped, so a repeated report does not grow the
                    // list.
                    if (!detections.contains(line)) detections.add(line);
                }

                // Keep the verdict on top, findings underneath
                detections.sort((a, b) -> {
                    boolean av = a.startsWith("evidence ");
                    boolean bv = b.startsWith("evidence ");
                    // List.sort is stable, so lines keep their insertion order within the verdict
                    // group and within the findings group.
                    return av == bv ? 0 : (av ? -1 : 1);
                });
            }

            // Runs even when fresh is null or empty, so every call counts as a sighting; under the
            // lock, since two reports for one player can arrive at once.
            this.seenCount++;
            this.lastSeenAt = System.currentTimeMillis();
        }
    }

    public List<String> getDetections() {
        synchronized (detections) {
            return new ArrayList<>(detections);
        }
    }

    public int getSeenCount() {
        return seenCount;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int p) {
        // Negative input clamps to 0; there is no upper bound here.
        this.page = Math.max(0, p);
    }

    public void nextPage(int max) {
        // Wraps forward, e.g. page 2 with max 3 gives 0; a max of 0 or less is treated as 1,
        // pinning the page at 0.
        this.page = (this.page + 1) % Math.max(1, max);
    }

    public void prevPage(int max) {
        // Adding max before the modulo keeps the result non-negative, e.g. page 0 with max 3 gives
        // (0 - 1 + 3) % 3 = 2.
        this.page = (this.page - 1 + Math.max(1, max)) % Math.max(1, max);
    }

    public boolean sameFindingsAs(List<String> other) {
        synchronized (detections) {
            // A null list counts as matching only when no detections are held.
            if (other == null) return detections.isEmpty();
            // List equality is order-sensitive, so the same lines in another order do not match.
            return detections.equals(other);
        }
    }

    public void addViolation(String violation) {
        this.totalFlags++;
        recentViolations.add(violation);
        // Keeps only the ten most recent violations by dropping the oldest.
        if (recentViolations.size() > 10) {
            recentViolations.remove(0);
        }
    }

    public void addMinedOre(String oreName) {
        // Starts a new ore at 1 and adds 1 to an existing count.
        minedOres.merge(oreName, 1, Integer::sum);
    }

    public String getOreStatsAsString() {
        if (minedOres.isEmpty()) return "No ores tracked yet.";
        StringBuilder sb = new StringBuilder();
        // ConcurrentHashMap iteration order is unspecified, so the line order may vary between
        // calls.
        for (Map.Entry<String, Integer> entry : minedOres.entrySet()) {
            sb.append("- ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return sb.toString().stripTrailing();
    }

    public String getLastViolation() {
        if (recentViolations.isEmpty()) return "Unknown";
        return recentViolations.get(recentViolations.size() - 1);
    }

    public List<String> getViolations() {
        return new ArrayList<>(recentViolations);
    }

    public void markBanned(String moderator) {
        this.banned = true;
        this.bannedBy = moderator;
    }

    public void markUnbanned() {
        this.banned = false;
        this.bannedBy = null;
    }

    public void allowIds(List<String> ids) {
        if (ids == null) return;
        synchronized (whitelistedIds) {
            for (String id : ids) {
                // Null, blank and already-listed IDs are skipped.
                if (id != null && !id.isBlank() && !whitelistedIds.contains(id)) {
                    whitelistedIds.add(id);
                }
            }
        }
    }

    public boolean hasAllowedIds() {
        synchronized (whitelistedIds) {
            return !whitelistedIds.isEmpty();
        }
    }

    public void markFalsePositive(String info, List<String> ids) {
        this.falsePositive = true;
        this.falsePositiveInfo = info;
        // The info text and the IDs are stored independently, so a null ID list still sets the
        // mark.
        allowIds(ids);
    }

    public void markUnFalsePositive() {
        this.falsePositive = false;
        this.falsePositiveInfo = null;
        synchronized (whitelistedIds) {
            // Clears every whitelisted ID, including any added through allowIds outside a
            // false-positive mark.
            whitelistedIds.clear();
        }
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getTotalFlags() {
        return totalFlags;
    }

    public String getViolationsAsString() {
        return String.join("\n", recentViolations);
    }

    public boolean isBanned() {
        return banned;
    }

    public String getBannedBy() {
        return bannedBy;
    }

    public boolean isFalsePositive() {
        return falsePositive;
    }

    public String getFalsePositiveInfo() {
        return falsePositiveInfo;
    }

    public List<String> getWhitelistedIds() {
        synchronized (whitelistedIds) {
            return new ArrayList<>(whitelistedIds);
        }
    }
}
