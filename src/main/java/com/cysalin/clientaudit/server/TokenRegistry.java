/*
 * Keeps a two-way index between salted device tokens and the account UUIDs that reported them,
 * plus the last name seen for each account, stored as JSON under the config directory. check runs
 * on login: it validates the token, loads the file once, sorts the token into a verdict against
 * both maps and, when it records a new link, marks the state dirty and queues save on WorkerPool.
 * Every public entry point calls load first, and load reads the file only once until
 * setFileForTesting resets the flag and the maps. Outside load, entries are added only through
 * link and removed only through forget or forgetAll, so TOKENS and ACCOUNTS stay mirrors of each
 * other.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.util.WorkerPool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Account links: for each device token reported by clients, the set of server accounts it has been seen
 * from. Two accounts sharing one token means the same machine logged into multiple accounts.
 *
 * The value is salted with this server's {@link TokenSalt}, so it means nothing off this server.
 */
public final class TokenRegistry {

    private TokenRegistry() {}

    public enum Verdict {
        /** No account to check against. */
        DISABLED,
        /** No usable token was reported, or the registry is full. */
        NO_TOKEN,
        /** A token recognised from a previous session of this account. */
        KNOWN,
        /** The first device this account has reported. */
        FIRST_SEEN,
        /** A new device within the allowed number. */
        NEW_DEVICE,
        /** A new device on an account that already has the maximum number recorded. */
        DEVICE_CHURN,
        /** Another account has used this device. */
        SHARED
    }

    /** @param others the other accounts that have used this device; empty for new devices. */
    public record Result(Verdict verdict, List<Link> others, int deviceCount) {
        /**
         * Only a device used by another account or a new device beyond the cap counts as an alert;
         * KNOWN, FIRST_SEEN, NEW_DEVICE, NO_TOKEN and DISABLED do not.
         */
        public boolean isAlert() {
            return verdict == Verdict.SHARED || verdict == Verdict.DEVICE_CHURN;
        }
    }

    public record Link(UUID uuid, String name) {}

    /**
     * Set only by setFileForTesting; while null, file() resolves the path under the config
     * directory.
     */
    private static Path overrideFile = null;

    private static Path file() {
        if (overrideFile != null) return overrideFile;
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("account_links.json");
    }

    /** Test hook. Points the registry at a scratch file and resets the in-memory maps. */
    public static synchronized void setFileForTesting(Path path) {
        overrideFile = path;
        // Clearing the maps together with the loaded flag makes the next public call read the new
        // file afresh, instead of mixing its entries with those from the previous one.
        TOKENS.clear();
        ACCOUNTS.clear();
        NAMES.clear();
        loaded = false;
        dirty = false;
    }

    /** token -> accounts */
    private static final Map<String, Set<UUID>> TOKENS = new ConcurrentHashMap<>();
    /** account -> tokens */
    private static final Map<UUID, Set<String>> ACCOUNTS = new ConcurrentHashMap<>();

    /**
     * Last non-blank name reported for each account, used to label Links; an account without an
     * entry is shown by its UUID string.
     */
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();
    /** False until the first load. */
    private static volatile boolean loaded = false;
    /**
     * Set by every change, cleared as save starts writing and set again when the write fails, so
     * save does nothing while nothing has changed and writes again after a failure.
     */
    private static volatile boolean dirty = false;

    /** Hard cap on stored keys, so a hostile or broken client cannot grow the file without bound. */
    private static final int MAX_KEYS = 20_000;

    /**
     * Evaluate a device token on login and record the link.
     *
     * @param maxDevicesPerAccount how many devices an account may have recorded before new ones are flagged
     */
    public static Result check(UUID uuid, String playerName, String token,
                               int maxDevicesPerAccount) {
        // The result is computed before the null-uuid test but used only after it, so a null uuid
        // gives DISABLED whatever the token is.
        boolean usable = PayloadValidator.isHash(token, 64);

        if (uuid == null) {
            return new Result(Verdict.DISABLED, List.of(), 0);
        }
        // Loaded before the no-token answer too, whose device count comes from the stored file.
        load();
        if (!usable) {
            // Nothing is recorded for a value that is not a valid hash.
            return new Result(Verdict.NO_TOKEN, List.of(), deviceCountOf(uuid));
        }

        // Keys are stored in lowercase, so the same hash in upper or mixed case maps to a single
        // entry.
        String key = token.toLowerCase();
        if (playerName != null && !playerName.isBlank()) NAMES.put(uuid, playerName);

        Set<UUID> owners = TOKENS.get(key);
        // An account re-reporting its own token is KNOWN even when other accounts share it, so a
        // KNOWN result can carry a non-empty others list.
        if (owners != null && owners.contains(uuid)) {
            return new Result(Verdict.KNOWN, otherAccounts(owners, uuid), deviceCountOf(uuid));
        }

        if (owners != null && !owners.isEmpty()) {
            // Another account has already used this device.
            List<Link> others = otherAccounts(owners, uuid);
            // The link is recorded even when the device cap or MAX_KEYS has been reached, because
            // the key already exists. others is taken before the link, and the returned count
            // already includes this device.
            link(uuid, key);
            return new Result(Verdict.SHARED, others, deviceCountOf(uuid));
        }

        int known = deviceCountOf(uuid);
        // Math.max stops a zero or negative setting from blocking every device: a setting of 0
        // gives a cap of 1. With a cap of 3, an account with 3 devices gets DEVICE_CHURN, and an
        // account with 2 has the token recorded as NEW_DEVICE with a count of 3.
        int cap = Math.max(1, maxDevicesPerAccount);
        if (known >= cap) {
            // A genuinely new device, but this account has enough. Flag it and do NOT record it, so a
            // shared account cannot grow an unbounded set of remembered devices.
            return new Result(Verdict.DEVICE_CHURN, List.of(), known);
        }

        // MAX_KEYS counts distinct tokens, not links, so adding another account to an existing
        // token is never refused here.
        if (!TOKENS.containsKey(key) && TOKENS.size() >= MAX_KEYS) {
            // Hostile-keyspace bound. The link is dropped, not the login.
            return new Result(Verdict.NO_TOKEN, List.of(), known);
        }
        link(uuid, key);
        // known + 1 is the count after this link, matching what deviceCountOf now returns; known 0
        // is the only case that gives FIRST_SEEN.
        return new Result(known == 0 ? Verdict.FIRST_SEEN : Verdict.NEW_DEVICE, List.of(), known + 1);
    }

    /**
     * Add a link without a fresh online observation. Used for operator repair of already-valid hashes.
     */
    public static synchronized boolean linkManually(UUID uuid, String token) {
        // Unlike check, this skips the device cap and MAX_KEYS and does not update NAMES.
        if (!PayloadValidator.isHash(token, 64) || uuid == null) return false;
        load();
        link(uuid, token.toLowerCase());
        return true;
    }

    /**
     * Synchronized, so both maps are updated together relative to the other synchronized members.
     * The sets are concurrent so that unsynchronized readers can iterate them. Saving is passed to
     * WorkerPool so the caller does not wait on disk; save checks dirty again, so several queued
     * saves write only once.
     */
    private static synchronized void link(UUID uuid, String key) {
        TOKENS.computeIfAbsent(key, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(uuid);
        ACCOUNTS.computeIfAbsent(uuid, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(key);
        dirty = true;
        WorkerPool.submit(TokenRegistry::save);
    }

    /**
     * Leaves out the caller, names each other account from NAMES or its UUID string, and sorts by
     * name without regard to case.
     */
    private static List<Link> otherAccounts(Set<UUID> owners, UUID self) {
        List<Link> out = new ArrayList<>();
        for (UUID other : owners) {
            if (other.equals(self)) continue;
            out.add(new Link(other, NAMES.getOrDefault(other, other.toString())));
        }
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    private static int deviceCountOf(UUID uuid) {
        // Does not load the file itself; public callers run load before reaching it.
        Set<String> mine = ACCOUNTS.get(uuid);
        return mine == null ? 0 : mine.size();
    }

    // -------- Inspection --------

    /** Every other account that has been seen on any of this account's devices. */
    public static List<Link> linkedAccounts(UUID uuid) {
        load();
        // Collects the owners of every token this account has reported, then removes the account
        // itself. The LinkedHashSet keeps an account that shares several devices to a single
        // entry.
        Set<String> mine = ACCOUNTS.get(uuid);
        if (mine == null) return List.of();
        Set<UUID> others = new LinkedHashSet<>();
        for (String key : mine) {
            Set<UUID> owners = TOKENS.get(key);
            if (owners != null) others.addAll(owners);
        }
        others.remove(uuid);
        List<Link> out = new ArrayList<>();
        for (UUID other : others) out.add(new Link(other, NAMES.getOrDefault(other, other.toString())));
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    public static boolean knows(UUID uuid) {
        load();
        return ACCOUNTS.containsKey(uuid);
    }

    public static int deviceCount(UUID uuid) {
        load();
        return deviceCountOf(uuid);
    }

    public static int knownDevices() {
        load();
        return TOKENS.size();
    }

    public static int sharedDevices() {
        load();
        int n = 0;
        for (Set<UUID> accounts : TOKENS.values()) {
            if (accounts.size() > 1) n++;
        }
        return n;
    }

    /** Tokens shared by more than one account, for the list command. */
    public static List<String> describeShared() {
        load();
        List<String> out = new ArrayList<>();
        // Each line starts with the first 12 characters of the token, followed by the sorted
        // names, so the final sort of the whole lines orders them by token prefix.
        TOKENS.forEach((key, accounts) -> {
            if (accounts.size() < 2) return;
            List<String> names = new ArrayList<>();
            for (UUID u : accounts) names.add(NAMES.getOrDefault(u, u.toString()));
            names.sort(String::compareToIgnoreCase);
            out.add(key.substring(0, 12) + "…  " + String.join(", ", names));
        });
        out.sort(String::compareTo);
        return out;
    }

    // -------- Maintenance --------

    public static synchronized boolean forget(UUID uuid) {
        load();
        // Removes the account from both indexes and drops any token left with no owner, so no
        // token keeps an empty set. The name is removed even when the account had no tokens, but
        // in that case false is returned and nothing is marked dirty or saved.
        Set<String> mine = ACCOUNTS.remove(uuid);
        NAMES.remove(uuid);
        if (mine == null) return false;
        for (String key : mine) {
            Set<UUID> owners = TOKENS.get(key);
            if (owners == null) continue;
            owners.remove(uuid);
            if (owners.isEmpty()) TOKENS.remove(key);
        }
        dirty = true;
        WorkerPool.submit(TokenRegistry::save);
        return true;
    }

    public static synchronized int forgetAll() {
        // load runs first so the loaded flag is set and the old file can never be read back in
        // later. The save runs at once rather than on WorkerPool, and the method returns the
        // number of tokens dropped.
        load();
        int n = TOKENS.size();
        TOKENS.clear();
        ACCOUNTS.clear();
        NAMES.clear();
        dirty = true;
        save();
        return n;
    }

    /** Drop accounts that are not in the given set. */
    public static synchronized void prune(Set<UUID> keep) {
        load();
        if (keep == null || keep.isEmpty()) {
            // An empty set is ignored so the whole history is not wiped.
            return;
        }
        List<UUID> gone = new ArrayList<>();
        // The key set is copied before iteration because forget removes from ACCOUNTS. forget
        // takes the same lock again, which is allowed, and each removed account queues its own
        // save.
        for (UUID u : new LinkedHashSet<>(ACCOUNTS.keySet())) {
            if (!keep.contains(u)) gone.add(u);
        }
        for (UUID u : gone) forget(u);
    }

    // -------- Persistence --------

    public static synchronized void load() {
        if (loaded) return;
        // The flag is set before reading, so a missing or corrupt file is tried once only, and the
        // registry then starts empty.
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();

            // Older files used "machines" for the token index; both keys are read.
            JsonObject links = root.has("devices")  ? root.getAsJsonObject("devices")
                             : root.has("machines") ? root.getAsJsonObject("machines")
                             : new JsonObject();
            for (String key : links.keySet()) {
                // Bad keys and array entries that are not UUIDs are skipped one at a time, so one
                // bad entry does not discard the file. ACCOUNTS is rebuilt from the token index
                // here because it is never written out.
                if (!PayloadValidator.isHash(key, 64)) continue;
                Set<UUID> accounts = Collections.newSetFromMap(new ConcurrentHashMap<>());
                for (JsonElement e : links.getAsJsonArray(key)) {
                    try {
                        UUID u = UUID.fromString(e.getAsString());
                        accounts.add(u);
                        ACCOUNTS.computeIfAbsent(u, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(key);
                    } catch (Exception ignored) {}
                }
                // A token with no valid UUID is left out entirely, so no empty set enters TOKENS.
                if (!accounts.isEmpty()) TOKENS.put(key, accounts);
            }

            if (root.has("names")) {
                JsonObject names = root.getAsJsonObject("names");
                for (String k : names.keySet()) {
                    try { NAMES.put(UUID.fromString(k), names.get(k).getAsString()); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            // Any structural failure, such as a root that is not an object or a token value that
            // is not an array, empties all three maps rather than keeping a partial load.
            System.err.println("[X-SHIELD] Failed to load account links: " + e.getMessage());
            // The next save rewrites the file, so the unreadable one is kept beside it.
            try {
                Files.move(file(), file().resolveSibling(file().getFileName() + ".broken"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) { }
            TOKENS.clear();
            ACCOUNTS.clear();
            NAMES.clear();
        }
    }

    public static synchronized void save() {
        // The whole state is written each time, not only the changes. After a failed write dirty
        // is set again, so the next call writes again.
        if (!dirty) return;
        // Cleared before the map is read, so a change made during the write marks it again.
        dirty = false;
        try {
            Path f = file();
            if (f.getParent() != null) Files.createDirectories(f.getParent());
            JsonObject devices = new JsonObject();
            TOKENS.forEach((key, accounts) -> {
                JsonArray arr = new JsonArray();
                for (UUID u : accounts) arr.add(u.toString());
                devices.add(key, arr);
            });
            JsonObject names = new JsonObject();
            NAMES.forEach((u, n) -> names.addProperty(u.toString(), n));

            JsonObject root = new JsonObject();
            // load never reads __note; it reads only devices, machines and names.
            root.addProperty("__note", "Salted SHA-256 values reported by clients, mapped to the accounts that"
                    + " reported them. No raw device data is stored and these values are specific to this"
                    + " server's salt — they mean nothing anywhere else. Delete entries with"
                    + " /clientaudit token forget <player>.");
            root.add("devices", devices);
            root.add("names", names);
            Files.writeString(f, root.toString());
        } catch (Exception e) {
            dirty = true;
            System.err.println("[X-SHIELD] Failed to save account links: " + e.getMessage());
        }
    }
}
