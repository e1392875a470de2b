/*
 * Declares the server-side settings as a NeoForge config spec and exposes them through static
 * getters that the rest of the mod reads at runtime. The static initializer walks one shared
 * builder through named sections with push and pop, assigns each value handle exactly once, and
 * builds SPEC last. register then attaches that spec to the active mod container as a COMMON
 * config file. Most getters read the live value on every call, some trim or reformat it, and a few
 * fall back to fixed defaults while the config is not yet loaded. Whitelist and project-blacklist
 * edits copy the current list, change the copy and write it back under the class lock, and the ore
 * set is cached until the backing list object changes.
 */
package com.cysalin.clientaudit.antixray;

import com.cysalin.clientaudit.server.TempBanManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state: every handle below is filled in by the static initializer, so the class
 * is never instantiated and its getters work from anywhere once SPEC has been loaded.
 */
public class AntiXrayConfig {

    /**
     * Shared by every define call in the static block; its current push depth decides the section
     * path of each key, so every push must be matched by a pop before the next section opens, or
     * later keys land in the wrong table.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Assigned once, after every value has been defined; a define placed after the build call
     * would not be part of the spec that register hands to the loader.
     */
    public static final ModConfigSpec SPEC;

    // --- General ---
    public static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * Bounded to 1..4 by the spec with default 4; its getter reads it directly rather than through
     * safe, so it has no fallback before the config loads.
     */
    public static final ModConfigSpec.IntValue REQUIRED_PERMISSION_LEVEL;

    // --- Detection ---
    public static final ModConfigSpec.BooleanValue KEYWORDS_ENABLED;
    /**
     * Stored under detection.keywords; the element check admits only non-blank strings, and
     * getKeywords hands the list out cast to List<String>.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> KEYWORDS;
    /**
     * Stored under detection.whitelist, not under a key matching the constant; at runtime only
     * addModIdToWhitelist and removeModIdFromWhitelist change it, both while holding the class
     * lock.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOD_ID_WHITELIST;
    public static final ModConfigSpec.BooleanValue BLACKLIST_ENABLED;
    public static final ModConfigSpec.BooleanValue XRAY_HEURISTIC_ENABLED;
    /**
     * Range 1..8, default 3; getXrayThreshold falls back to the same 3 while the config is
     * unloaded, so scans before loading behave like an untouched file.
     */
    public static final ModConfigSpec.IntValue XRAY_SCORE_THRESHOLD;
    public static final ModConfigSpec.BooleanValue SCAN_SHADERPACKS;
    public static final ModConfigSpec.BooleanValue SCAN_FOLDER_PACKS;

    // --- Mod structure analysis ---
    public static final ModConfigSpec.BooleanValue MOD_ANALYSIS_ENABLED;
    public static final ModConfigSpec.BooleanValue VARIANT_DETECTION;
    /**
     * Stored under detection.useModpackBaseline and read through useModpackBaseline without a
     * fallback.
     */
    public static final ModConfigSpec.BooleanValue MODPACK_BASELINE;

    // --- Heartbeat ---
    public static final ModConfigSpec.BooleanValue HEARTBEAT_ENABLED;
    /**
     * Both heartbeat bounds share the range 30..3600 but are checked independently, so a file may
     * hold a minimum above the maximum; getHeartbeatMaxSeconds resolves that when it is read.
     */
    public static final ModConfigSpec.IntValue HEARTBEAT_MIN_SECONDS;
    public static final ModConfigSpec.IntValue HEARTBEAT_MAX_SECONDS;
    public static final ModConfigSpec.IntValue HEARTBEAT_TIMEOUT_SECONDS;
    public static final ModConfigSpec.BooleanValue KICK_ON_TIMEOUT;
    /**
     * Stored under heartbeat.fileSliceChallenges and read through isSliceChallengeEnabled.
     */
    public static final ModConfigSpec.BooleanValue SLICE_CHALLENGES;
    public static final ModConfigSpec.BooleanValue ADAPTIVE_FREQUENCY;
    /**
     * Stored under heartbeat.maxDispatchPerPass, range 1..64, so at least one challenge can always
     * go out per pass.
     */
    public static final ModConfigSpec.IntValue MAX_CHALLENGES_PER_PASS;
    /**
     * Range 1..20, default 3; a value of 1 means the first stale answer is already reported.
     */
    public static final ModConfigSpec.IntValue STALE_ANSWERS_BEFORE_FLAG;

    // --- Actions ---
    public static final ModConfigSpec.IntValue THRESHOLD_SUSPICIOUS;
    public static final ModConfigSpec.IntValue THRESHOLD_STRONG;
    public static final ModConfigSpec.IntValue THRESHOLD_ACTION;
    public static final ModConfigSpec.BooleanValue FLAG_UNKNOWN_FILES;
    public static final ModConfigSpec.BooleanValue AUTO_KICK_BLACKLIST;
    public static final ModConfigSpec.BooleanValue AUTO_KICK_XRAY;
    public static final ModConfigSpec.BooleanValue AUTO_BAN_BLACKLIST;

    // --- Bans ---
    public static final ModConfigSpec.ConfigValue<String> BAN_MODE;
    /**
     * Range 1..525600 minutes; its getter widens it to long, and at the upper bound 525600 minutes
     * is 31,536,000,000 ms, which would not fit in an int.
     */
    public static final ModConfigSpec.IntValue BAN_DURATION_MINUTES;
    public static final ModConfigSpec.BooleanValue BAN_ESCALATE;
    /**
     * Range 1..100, default 7; read as an int through getMaxEscalationFactor.
     */
    public static final ModConfigSpec.IntValue BAN_MAX_ESCALATION;
    public static final ModConfigSpec.ConfigValue<String> BAN_SCREEN_TITLE;
    public static final ModConfigSpec.ConfigValue<String> BAN_APPEAL_TEXT;
    public static final ModConfigSpec.BooleanValue AUTO_KICK_SCREENING;

    // --- Platform reputation ---
    public static final ModConfigSpec.BooleanValue PLATFORM_SCREENING;
    /**
     * Stored under reputation.projectBlacklist with an empty default; at runtime it is only grown,
     * by addProjectToBlacklist.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PROJECT_BLACKLIST;
    public static final ModConfigSpec.BooleanValue MODRINTH_ENABLED;
    public static final ModConfigSpec.BooleanValue CURSEFORGE_ENABLED;
    /**
     * Read trimmed; an empty or whitespace-only key turns the CurseForge lookup off through
     * isCurseForgeEnabled, whatever curseforgeEnabled says.
     */
    public static final ModConfigSpec.ConfigValue<String> CURSEFORGE_API_KEY;
    public static final ModConfigSpec.IntValue REPUTATION_CACHE_DAYS;
    public static final ModConfigSpec.IntValue API_REQUESTS_PER_MINUTE;
    /**
     * Only used by getUserAgent, where an empty value leaves the contact part out entirely.
     */
    public static final ModConfigSpec.ConfigValue<String> API_CONTACT;

    // --- Alt detection ---
    public static final ModConfigSpec.BooleanValue ALT_DETECTION_ENABLED;
    /**
     * Range 50..100; only files outside the baseline are compared, as set by the two values that
     * follow.
     */
    public static final ModConfigSpec.IntValue ALT_SIMILARITY_PERCENT;
    public static final ModConfigSpec.IntValue ALT_BASELINE_PERCENT;
    /**
     * Range 1..50, default 3; read as-is by getAltMinDistinctiveFiles.
     */
    public static final ModConfigSpec.IntValue ALT_MIN_DISTINCTIVE;
    public static final ModConfigSpec.BooleanValue ALT_USE_IP;
    /**
     * Both client-token switches are read through safe with false as the fallback, which equals
     * their spec default, so before loading neither the token nor the requirement is active.
     */
    public static final ModConfigSpec.BooleanValue ALT_CLIENT_TOKEN;
    public static final ModConfigSpec.BooleanValue ALT_CLIENT_TOKEN_REQUIRED;
    /**
     * Range 1..50; getMaxDevicesPerAccount falls back to 5, the same as the spec default.
     */
    public static final ModConfigSpec.IntValue ALT_MAX_DEVICES;
    public static final ModConfigSpec.BooleanValue ALT_ALWAYS_REPORT;
    public static final ModConfigSpec.BooleanValue ALT_BAN_LINKED;

    /**
     * These two live in their own section, so strict.enabled is a different key from the enabled
     * keys of general, heartbeat and altdetection.
     */
    public static final ModConfigSpec.BooleanValue STRICT_ENABLED;
    public static final ModConfigSpec.BooleanValue STRICT_KICK;

    // --- Ore tracking ---
    public static final ModConfigSpec.BooleanValue ORE_TRACKING_ENABLED;
    /**
     * Range 0..3650 days, default 90; returned unchanged by getOreRetentionDays.
     */
    public static final ModConfigSpec.IntValue ORE_RETENTION_DAYS;
    public static final ModConfigSpec.BooleanValue ORE_TRACK_ALL_PLAYERS;

    // --- Mining analysis (the only client distrusting check) ---
    public static final ModConfigSpec.BooleanValue MINING_ENABLED;
    /**
     * Read through getValuableOres, which trims and lower-cases every entry and caches the
     * resulting set per list instance.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MINING_VALUABLE_ORES;
    public static final ModConfigSpec.IntValue MINING_MIN_BLOCKS;
    public static final ModConfigSpec.IntValue MINING_MIN_ORES;
    /**
     * A DoubleValue because it is defined with double bounds 1.0..50.0 and a default of 6.0.
     */
    public static final ModConfigSpec.DoubleValue MINING_SIGMA;
    /**
     * Range 0..100; getMiningHiddenRatio returns this integer percentage, not a fraction between 0
     * and 1.
     */
    public static final ModConfigSpec.IntValue MINING_HIDDEN_PERCENT;
    public static final ModConfigSpec.IntValue MINING_CHECK_SECONDS;

    // --- Network ---
    public static final ModConfigSpec.IntValue MAX_ENTRIES_PER_PAYLOAD;
    /**
     * Range 1..300 seconds, so at least one second always separates accepted packets from one
     * player.
     */
    public static final ModConfigSpec.IntValue MIN_SECONDS_BETWEEN_PAYLOADS;

    // --- Discord webhook ---
    public static final ModConfigSpec.ConfigValue<String> DISCORD_WEBHOOK_URL;
    /**
     * Returned untrimmed by getBotName, unlike the other Discord strings.
     */
    public static final ModConfigSpec.ConfigValue<String> DISCORD_BOT_NAME;

    // --- Discord bot ---
    public static final ModConfigSpec.ConfigValue<String> DISCORD_BOT_TOKEN;
    /**
     * Read trimmed; isBotConfigured requires both this and the bot token to be non-empty.
     */
    public static final ModConfigSpec.ConfigValue<String> DISCORD_CHANNEL_ID;
    /**
     * Optional separate channel for clean ban logs. Empty = disabled.
     */
    public static final ModConfigSpec.ConfigValue<String> DISCORD_BAN_LOG_CHANNEL_ID;
    /**
     * Range 0..3600 seconds; getDiscordCooldownMs converts it to milliseconds.
     */
    public static final ModConfigSpec.IntValue DISCORD_COOLDOWN_SECONDS;

    // --- Kick message ---
    public static final ModConfigSpec.ConfigValue<String> KICK_MESSAGE;
    // --- Ban message ---
    public static final ModConfigSpec.ConfigValue<String> BAN_MESSAGE;
    /**
     * All three message templates pass through the same newline translation in their getters.
     */
    public static final ModConfigSpec.ConfigValue<String> TIMEOUT_KICK_MESSAGE;

    // --- Auto-shame ---
    public static final ModConfigSpec.BooleanValue AUTO_SHAME;
    /** Runtime override of AUTO_SHAME set via command. null = use config value. */
    private static Boolean autoShameRuntimeOverride = null;

    // Reads a config value, returning the fallback if the config is not loaded yet.
    private static <T> T safe(Supplier<T> read, T fallback) {
        // Catches only IllegalStateException, which the note above ties to reading before load;
        // any other failure from the supplier still propagates. Every caller passes a fallback
        // equal to the spec default of that value, for example 3 for the x-ray threshold and true
        // for the master switch, so results before and after loading agree for an untouched file.
        try { return read.get(); } catch (IllegalStateException e) { return fallback; }
    }

    static {
        // ── General ───────────────────────────────────────────────────────────
        BUILDER.push("general");
        // Becomes general.enabled in the file; the short key enabled is reused by several
        // sections, which works because each sits under its own pushed path.
        ENABLED = BUILDER
                .comment("Master switch. When false, nothing is scanned, flagged or reported.")
                .define("enabled", true);
        // Range 1..4; the two comment strings become two comment lines above the key.
        REQUIRED_PERMISSION_LEVEL = BUILDER
                .comment("Permission level that receives in-game alerts.",
                         "1=Moderator  2=Gamemaster  3=Admin  4=Owner (default)")
                .defineInRange("requiredPermissionLevel", 4, 1, 4);
        // Closes general so that detection opens at the top level instead of as general.detection.
        BUILDER.pop();

        // ── Detection ─────────────────────────────────────────────────────────
        BUILDER.push("detection");
        KEYWORDS_ENABLED = BUILDER
                .comment("Match mod/pack names against the keyword list below.",
                         "Weakest check - a rename defeats it. Kept as a cheap extra signal.")
                .define("keywordsEnabled", true);
        // Ten default entries; the predicate uses pattern matching, so an element that is not a
        // string or is blank fails validation when the file is loaded.
        KEYWORDS = BUILDER
                .comment("Keywords matched against mod names/IDs and resource pack names.",
                         "Case-insensitive, non-alphanumeric chars stripped before matching.",
                         "Keep keywords at least 5 chars to avoid false positives.")
                .defineListAllowEmpty("keywords", List.of(
                        "xray", "hack", "cheat", "killaura", "aimbot",
                        "wallhack", "noclip", "flymod", "nuker", "scaffold"
                ), e -> e instanceof String s && !s.isBlank());
        // Default list with a single entry; the empty string in the comment array produces a blank
        // comment line that separates the paragraphs.
        MOD_ID_WHITELIST = BUILDER
                .comment("Files that will NEVER be flagged, regardless of any check.",
                         "This is a noise filter, not a gate - it does not have to be complete.",
                         "",
                         "Works for mods AND for resource/shader packs. Accepted spellings:",
                         "  sodium              a mod id",
                         "  fullbright.zip      a pack file name",
                         "  fullbright          the same, without the extension",
                         "Matched on equality, not as a substring - an entry here is a",
                         "deliberate decision and should not catch more than you meant.")
                .defineListAllowEmpty("whitelist", List.of("freecam"), e -> e instanceof String s && !s.isBlank());
        BLACKLIST_ENABLED = BUILDER
                .comment("Match file hashes against config/xshield/hash_blacklist.txt.",
                         "Strongest signal - a hash match is proof, not a guess.")
                .define("blacklistEnabled", true);
        XRAY_HEURISTIC_ENABLED = BUILDER
                .comment("Inspect resource packs for x-ray behaviour instead of trusting names.",
                         "Checks whether common stone-type blocks were made invisible.",
                         "Catches unknown packs that no blacklist has ever seen.")
                .define("xrayHeuristicEnabled", true);
        // Range 1..8; with the default of 3, a pack is flagged only when at least three blocks
        // look transparent.
        XRAY_SCORE_THRESHOLD = BUILDER
                .comment("How many blocks must look transparent before a pack is flagged.",
                         "Lower = stricter. 3 is a good balance; 1-2 causes false positives",
                         "on legitimate packs that restyle stone.")
                .defineInRange("xrayScoreThreshold", 3, 1, 8);
        SCAN_SHADERPACKS = BUILDER
                .comment("Also scan the shaderpacks/ folder. X-ray shaders exist.")
                .define("scanShaderpacks", true);
        SCAN_FOLDER_PACKS = BUILDER
                .comment("Also scan unzipped (folder) resource packs.",
                         "Minecraft loads those the same way - leaving this off is a free bypass.")
                .define("scanFolderPacks", true);
        // Stored under detection.analyseUnknownJars; isModAnalysisEnabled reads it through safe
        // with true as the fallback.
        MOD_ANALYSIS_ENABLED = BUILDER
                .comment("Look at what an UNKNOWN mod jar actually patches.",
                         "The client reads the jar as a zip - it is never executed and no",
                         "class is ever loaded. Only mixin configs, the mixin classes they",
                         "name, access wideners, service files and the package tree.",
                         "",
                         "This is what catches a known cheat that was simply repacked: the",
                         "file hash changes, what it patches does not. Only ever applied to",
                         "files that neither Modrinth nor CurseForge knows - a published mod",
                         "is never judged this way, otherwise every shader loader and every",
                         "minimap would trip it.",
                         "",
                         "Reports only, never an automatic kick. See EvidenceScore.")
                .define("analyseUnknownJars", true);
        // Stored under detection.variantDetection and read without a fallback.
        VARIANT_DETECTION = BUILDER
                .comment("Remember the internal structure of files that got flagged here,",
                         "and recognise the same thing repacked under a new hash.",
                         "Learns from your own blacklist hits - nothing to maintain.")
                .define("variantDetection", true);
        MODPACK_BASELINE = BUILDER
                .comment("Work out which files belong to your shared modpack, and stop",
                         "judging those by their structure.",
                         "",
                         "A file that 40% of your players have is your modpack, not one",
                         "player cheating. This is the cheapest and most useful filter in",
                         "the whole mod: a set lookup, no network, no file access.",
                         "",
                         "It closes the one real gap in the structural analysis: a PRIVATE",
                         "or unlisted modpack mod is unknown to Modrinth and CurseForge, so",
                         "it used to be judged by what it patches. Now it drops out first,",
                         "and the analysis is spent on what a single player added on top.",
                         "",
                         "Needs at least 4 known player profiles before it does anything -",
                         "below that it stays out of the way instead of guessing.",
                         "",
                         "This shares the fingerprint history with alt detection. With both",
                         "this and altdetection.enabled off, nothing is stored per player.")
                .define("useModpackBaseline", true);
        // Closes detection before heartbeat is pushed.
        BUILDER.pop();

        // ── Heartbeat ─────────────────────────────────────────────────────────
        BUILDER.push("heartbeat");
        // Becomes heartbeat.enabled; read through isHeartbeatEnabled without a fallback.
        HEARTBEAT_ENABLED = BUILDER
                .comment("Periodically challenge the client to prove the mod is still answering.",
                         "Without this, a client that simply never replies is invisible.")
                .define("enabled", true);
        // Minimum interval, default 300 seconds; the getter returns it as stored even when it
        // exceeds the maximum.
        HEARTBEAT_MIN_SECONDS = BUILDER
                .comment("Minimum seconds between challenges (randomised between min and max).")
                .defineInRange("minSeconds", 300, 30, 3600);
        // Default 900 seconds; the effective maximum is never below the minimum because of the
        // Math.max in its getter.
        HEARTBEAT_MAX_SECONDS = BUILDER
                .comment("Maximum seconds between challenges.")
                .defineInRange("maxSeconds", 900, 30, 3600);
        // Range 3..60 seconds, default 8.
        HEARTBEAT_TIMEOUT_SECONDS = BUILDER
                .comment("How long the client has to answer a challenge before it counts as failed.")
                .defineInRange("timeoutSeconds", 8, 3, 60);
        KICK_ON_TIMEOUT = BUILDER
                .comment("Kick players who fail to answer a challenge.",
                         "Turn off if you only want a Discord alert.")
                .define("kickOnTimeout", true);
        SLICE_CHALLENGES = BUILDER
                .comment("Also ask for a random slice of a file the client itself reported.",
                         "",
                         "The server never sends a path - only a hash the client already",
                         "reported, plus an offset and a length. The client resolves the file",
                         "in its own scan list. A server can therefore never use this to read",
                         "anything else off a players disk.",
                         "",
                         "The server cannot recompute the answer (it does not have the file).",
                         "What it can do: ask again later, and compare against other players",
                         "who reported the very same file. Two honest clients must return the",
                         "same value for the same slice of a bit-identical file.")
                .define("fileSliceChallenges", true);
        // Stored under heartbeat.adaptiveFrequency and read through isAdaptiveFrequencyEnabled.
        ADAPTIVE_FREQUENCY = BUILDER
                .comment("Challenge suspicious players more often and quiet ones less.",
                         "This is also the main performance lever: the work goes where it",
                         "pays off instead of being spread evenly over everybody.")
                .define("adaptiveFrequency", true);
        MAX_CHALLENGES_PER_PASS = BUILDER
                .comment("How many challenges may be sent out in one check pass (every second).",
                         "Spreads the load: with 100 players online you do not want all of",
                         "them scanning and answering in the same tick.")
                .defineInRange("maxDispatchPerPass", 4, 1, 64);
        STALE_ANSWERS_BEFORE_FLAG = BUILDER
                .comment("A fresh-scan challenge expects a NEWER scan than the one the server",
                         "already has. A client on a slow disk can miss that deadline once -",
                         "that is not cheating. Only after this many stale answers in a row",
                         "is it reported.")
                .defineInRange("staleAnswersBeforeFlag", 3, 1, 20);
        // Closes heartbeat before actions is pushed.
        BUILDER.pop();

        // ── Actions ───────────────────────────────────────────────────────────
        BUILDER.push("actions");
        // Range 1..500, default 30; the default order is 30 below 60 below 100, but only by
        // convention.
        THRESHOLD_SUSPICIOUS = BUILDER
                .comment("Evidence points needed before anything is reported at all.",
                         "Below this a finding only goes into the log file.")
                .defineInRange("suspiciousAt", 30, 1, 500);
        THRESHOLD_STRONG = BUILDER
                .comment("Evidence points needed to alert operators in-game.")
                .defineInRange("strongAt", 60, 1, 500);
        // The lower bound of 50 differs from the other two thresholds, so actionAt can never be
        // set below 50 points.
        THRESHOLD_ACTION = BUILDER
                .comment("Evidence points needed for an automatic kick/ban.",
                         "IMPORTANT: weak signals alone can never reach this. Keyword hits,",
                         "unknown files and alt correlation are capped at 50 points together,",
                         "and an automatic action additionally requires at least one PROOF",
                         "signal (hash match, blocked project, or a pack that demonstrably",
                         "hides blocks). A rename or a coincidence cannot get anyone kicked.")
                .defineInRange("actionAt", 100, 50, 500);
        // Stored under actions.flagUnknownFiles and read through flagUnknownFiles.
        FLAG_UNKNOWN_FILES = BUILDER
                .comment("Record files that neither Modrinth nor CurseForge knows.",
                         "Worth very little on its own (5 points, capped at 20) - self-built",
                         "and private mods are perfectly normal. It only matters in",
                         "combination with other signals.")
                .define("flagUnknownFiles", true);
        AUTO_KICK_BLACKLIST = BUILDER
                .comment("Automatically kick on a hash blacklist match.")
                .define("autoKickOnBlacklist", true);
        AUTO_KICK_XRAY = BUILDER
                .comment("Automatically kick when the x-ray heuristic trips.")
                .define("autoKickOnXray", true);
        // Stored under actions.autoKickOnPlatformScreening with default false, although the field
        // is declared in the bans group above.
        AUTO_KICK_SCREENING = BUILDER
                .comment("Automatically kick when the platform TITLE of a mod matches a",
                         "keyword. Only the title counts here, not the description.",
                         "",
                         "NOTE: in 2.0 this option existed but was never wired up - it did",
                         "nothing at all. It works from 2.1.0 on.",
                         "",
                         "This is the one automatic action that does not require a proof",
                         "signal, because the title comes from Modrinth or CurseForge and",
                         "not from the client. Leave it off unless you know your player",
                         "base; the mod still reports the finding either way.",
                         "OFF by default on purpose: a hash match is proof, but a platform",
                         "TITLE match is only very strong evidence. A joke pack called",
                         "\"XRAYn't\" would trip it. Leave this off and let a moderator",
                         "look at the Discord alert - the detection still happens either way.")
                .define("autoKickOnPlatformScreening", false);
        // Stored under actions.autoBanOnBlacklist, default false.
        AUTO_BAN_BLACKLIST = BUILDER
                .comment("Automatically ban on a hash blacklist match.",
                         "Off by default on purpose - a wrong blacklist entry would ban",
                         "legitimate players with no human in the loop.")
                .define("autoBanOnBlacklist", false);
        BUILDER.pop();

        // ── Bans ──────────────────────────────────────────────────────────────
        BUILDER.push("bans");
        // Default UNTIL_REMOVED_OR_EXPIRED, the same constant getBanMode returns for any value it
        // cannot parse.
        BAN_MODE = BUILDER
                .comment("How a ban ends.",
                         "  UNTIL_REMOVED            - the ban lifts itself the moment the",
                         "                             flagged file is gone. The player just",
                         "                             deletes it and rejoins, no admin needed.",
                         "  TIMED                    - plain time based, removing the file",
                         "                             does not help.",
                         "  UNTIL_REMOVED_OR_EXPIRED - whichever happens first (recommended).",
                         "  PERMANENT                - only an admin can lift it.",
                         "",
                         "Note: in the two conditional modes the player IS let in briefly so",
                         "his client can report its files - that is the only way he can ever",
                         "prove he removed something. He is kicked again within seconds if the",
                         "file is still there.")
                .define("mode", "UNTIL_REMOVED_OR_EXPIRED");
        // Default 1440 minutes.
        BAN_DURATION_MINUTES = BUILDER
                .comment("Ban length in minutes for TIMED and UNTIL_REMOVED_OR_EXPIRED.")
                .defineInRange("durationMinutes", 1440, 1, 525600);
        // Stored under bans.escalateRepeatOffenders; the cap on the growing factor is the next
        // value.
        BAN_ESCALATE = BUILDER
                .comment("Make repeat offenders wait longer each time.",
                         "Second offense doubles the duration, third triples it, and so on.")
                .define("escalateRepeatOffenders", true);
        // Range 1..100, default 7; a value of 1 keeps every ban at the base duration.
        BAN_MAX_ESCALATION = BUILDER
                .comment("Upper bound for the escalation factor above.")
                .defineInRange("maxEscalationFactor", 7, 1, 100);
        BAN_SCREEN_TITLE = BUILDER
                .comment("First line the banned player sees.")
                .define("screenTitle", "You cannot join with the following installed:");
        // Default empty; getAppealText trims the value, so whitespace-only text also counts as
        // empty.
        BAN_APPEAL_TEXT = BUILDER
                .comment("Optional closing line, e.g. your Discord invite. Empty = omit.")
                .define("appealText", "");
        BUILDER.pop();

        // ── Platform reputation ───────────────────────────────────────────────
        BUILDER.push("reputation");
        // Stored under reputation.platformScreening and read through isPlatformScreeningEnabled.
        PLATFORM_SCREENING = BUILDER
                .comment("Check the TITLE and DESCRIPTION a platform reports for a file.",
                         "Being a known public release does not mean a file is allowed -",
                         "x-ray mods sit on CurseForge and Modrinth like any other mod.",
                         "The platform title cannot be forged by the client: renaming the local",
                         "mods.toml does not change the CurseForge entry, and patching the jar",
                         "changes the hash so the file shows up as unknown instead.",
                         "Anti-cheat tools (\"Anti Xray\", \"Xray Snitch\") are excluded automatically.")
                .define("platformScreening", true);
        // Empty by default; entries are compared case-insensitively only when
        // addProjectToBlacklist checks for duplicates.
        PROJECT_BLACKLIST = BUILDER
                .comment("Modrinth slugs / project IDs and CurseForge mod IDs that are never allowed.",
                         "Unlike a hash this survives updates - a mod has many versions and",
                         "therefore many hashes, but only one project id.",
                         "Example: \"x-to-xray\", \"xray-vision+\", \"238754\"")
                .defineListAllowEmpty("projectBlacklist", List.of(), e -> e instanceof String s && !s.isBlank());
        // Stored under reputation.modrinthEnabled and read without a fallback.
        MODRINTH_ENABLED = BUILDER
                .comment("Look unknown file hashes up on Modrinth.",
                         "A hit means the file is a known public release -> stays quiet.",
                         "Needs no API key. This is what keeps your alerts clean on an SMP",
                         "where players install their own mods.")
                .define("modrinthEnabled", true);
        // Default false; even when true, the lookup stays off until a non-empty key is present.
        CURSEFORGE_ENABLED = BUILDER
                .comment("Also look files up on CurseForge. Requires curseforgeApiKey below.",
                         "Get a free key at https://console.curseforge.com/ (see the comment",
                         "on curseforgeApiKey for the exact steps).")
                .define("curseforgeEnabled", false);
        // Stored under reputation.curseforgeApiKey with an empty default.
        CURSEFORGE_API_KEY = BUILDER
                .comment("CurseForge API key. STRONGLY recommended on a CurseForge modpack.",
                         "",
                         "How to get one (free, takes about two minutes):",
                         "  1. Go to  https://console.curseforge.com/",
                         "  2. Sign in with your CurseForge / Overwolf account",
                         "  3. Open the 'API Keys' section in the left sidebar",
                         "  4. Copy the key and paste it below, then set",
                         "     curseforgeEnabled = true",
                         "  Docs: https://docs.curseforge.com/rest-api/",
                         "",
                         "Why it matters: Modrinth alone recognises roughly 73% of the files",
                         "on a typical CurseForge modpack. Everything it does not know shows",
                         "up as 'unknown file' noise - on a 280 mod pack that was over 140",
                         "harmless entries in testing. With a CurseForge key that drops to a",
                         "handful of genuinely self-built mods.",
                         "",
                         "The key is personal: CurseForge's terms forbid shipping one inside",
                         "a distributed mod, so every server owner needs their own.",
                         "Leave empty to disable the CurseForge lookup.")
                .define("curseforgeApiKey", "");
        // Range 1..300 requests per minute, default 60.
        API_REQUESTS_PER_MINUTE = BUILDER
                .comment("Hard cap on lookup requests per minute across BOTH platforms.",
                         "Modrinth allows 300/min per IP; 60 keeps a wide safety margin and",
                         "is plenty: thanks to batching a 274-mod pack needs about 3 requests,",
                         "and after that the cache answers everything. A second player on the",
                         "same modpack costs zero requests.",
                         "Lower this if you ever see a 429 in the log.")
                .defineInRange("apiRequestsPerMinute", 60, 1, 300);
        // Default empty, which getUserAgent treats as no contact at all.
        API_CONTACT = BUILDER
                .comment("Contact info appended to the User-Agent sent to Modrinth/CurseForge.",
                         "Modrinth explicitly asks for this so they can reach you about",
                         "problems INSTEAD of just blocking your traffic. Strongly recommended.",
                         "Example: \"contact@yourserver.net\" or \"yourserver.net\"")
                .define("contact", "");
        // Range 1..365 days, default 30.
        REPUTATION_CACHE_DAYS = BUILDER
                .comment("How long a lookup result stays cached on disk, in days.")
                .defineInRange("cacheDays", 30, 1, 365);
        BUILDER.pop();

        // ── Alt detection ─────────────────────────────────────────────────────
        BUILDER.push("altdetection");
        // Becomes altdetection.enabled and is read through isAltDetectionEnabled.
        ALT_DETECTION_ENABLED = BUILDER
                .comment("Correlate players by the part of their file set that is NOT the modpack.",
                         "On a modpack server everyone shares the same mods, so the server first",
                         "works out which files are common to everybody (the baseline) and then",
                         "only compares what each player has on top of it.",
                         "A player running nothing but the plain modpack produces no signal at all.")
                .define("enabled", true);
        // Range 10..90 percent, default 40.
        ALT_BASELINE_PERCENT = BUILDER
                .comment("A file counts as 'part of the modpack' once this percentage of known",
                         "players has it. With 50 players and 40, anything 20+ people have is",
                         "treated as baseline and ignored for alt matching.",
                         "Lower this if your players run very different setups.")
                .defineInRange("baselinePercent", 40, 10, 90);
        ALT_MIN_DISTINCTIVE = BUILDER
                .comment("How many non-baseline files two accounts must share before they can",
                         "be flagged as alts. Below this there is not enough to go on.",
                         "Raise it if you get false matches from common extras like Sodium.")
                .defineInRange("minDistinctiveFiles", 3, 1, 50);
        // Range 50..100 percent, default 80.
        ALT_SIMILARITY_PERCENT = BUILDER
                .comment("How similar the two non-baseline sets must be, in percent.",
                         "Applies only to files outside the modpack baseline.")
                .defineInRange("similarityPercent", 80, 50, 100);
        // Stored under altdetection.useIpCorrelation, default false.
        ALT_USE_IP = BUILDER
                .comment("Additionally report when an alt match also shares an IP.",
                         "Note: households, shared flats and school networks legitimately share",
                         "an IP, so an IP match alone never raises a flag - the file sets still",
                         "have to line up.")
                .define("useIpCorrelation", false);
        // Default false; isClientTokenEnabled falls back to false before loading.
        ALT_CLIENT_TOKEN = BUILDER
                .comment("Link accounts to the installation they are played from.",
                         "",
                         "HOW IT WORKS",
                         "  The server sends a random salt with every heartbeat. The client",
                         "  derives one SHA-256 from that salt plus a few stable traits and",
                         "  sends back the hash. The server checks whether that value already",
                         "  belongs to this account: if yes, nothing happens; if it belongs",
                         "  to a DIFFERENT account, you get an alert; if it is new, it is",
                         "  linked. Checked on every heartbeat, not just at join.",
                         "",
                         "WHAT THE CLIENT READS",
                         "  The addresses of physical network adapters, the CPU core count,",
                         "  total memory rounded to whole GiB, and the architecture. That is",
                         "  the complete list. No serial numbers, no registry, no native",
                         "  library, nothing outside the game folder, no look at running",
                         "  processes or installed software.",
                         "",
                         "WHAT REACHES THIS SERVER",
                         "  One SHA-256 hash, and nothing else. The raw values never leave",
                         "  the player's machine, and the hash cannot be turned back into",
                         "  them.",
                         "",
                         "THE VALUE IS SALTED PER SERVER",
                         "  Your salt lives in config/xshield/token_salt.txt. The same",
                         "  computer therefore produces a completely different value on your",
                         "  server than on anyone else's, so no two operators can match",
                         "  players up by trading lists. Rotating that file makes every",
                         "  value you ever stored unusable - that is what",
                         "  /clientaudit token forgetall does.",
                         "",
                         "A DIFFERENT VALUE IS NOT PROOF OF ANYTHING",
                         "  A swapped network card, a laptop with and without its dock,",
                         "  wired instead of wireless, a second PC, a fresh install - all",
                         "  produce a new value. That is why an account may hold several",
                         "  (see maxDevicesPerAccount). Only an implausible NUMBER of them",
                         "  suggests a client that makes the value up.",
                         "",
                         "WHAT IT IS NOT",
                         "  Client-side and therefore forgeable. A client that consistently",
                         "  reports the same made-up value binds cleanly and looks normal",
                         "  forever; re-asking catches sloppiness, not determination. It",
                         "  never triggers an automatic ban on its own.",
                         "",
                         "OFF by default on purpose. A value like this identifies a machine",
                         "and in practice a person: tell your players before you switch it",
                         "on, put it in your server rules and privacy policy, and use",
                         "/clientaudit token forget <player> when they ask you to.")
                .define("clientToken", false);
        // Default false; isClientTokenRequired falls back to false as well.
        ALT_CLIENT_TOKEN_REQUIRED = BUILDER
                .comment("Refuse players whose client cannot produce a value.",
                         "",
                         "They are disconnected with a message that says why - never a",
                         "silent kick.",
                         "",
                         "This is not about cheating. A virtual machine or a system with no",
                         "reachable network adapter has nothing to derive a value from, and",
                         "those players are shut out by this setting. OFF by default.")
                .define("clientTokenRequired", false);
        // Range 1..50, default 5.
        ALT_MAX_DEVICES = BUILDER
                .comment("How many different values one account may accumulate before it",
                         "is reported.",
                         "",
                         "Honest players cross this only over years - a new PC, a new",
                         "network card. A client that invents a value on every join crosses",
                         "it within days, which is the one spoofing pattern visible from",
                         "this side at all.",
                         "",
                         "Beyond the limit nothing further is linked, so a client that",
                         "keeps making values up cannot grow the file without bound.")
                .defineInRange("maxDevicesPerAccount", 5, 1, 50);
        // Default false; read through alwaysReportAlts with the same fallback.
        ALT_ALWAYS_REPORT = BUILDER
                .comment("Send an ALT alert for every link, not only for banned accounts.",
                         "",
                         "Alt links get their own alert in Discord, separate from the normal",
                         "X-SHIELD alert - a second account is not a cheat and should not look",
                         "like one.",
                         "",
                         "By default that alert is only sent when one of the linked accounts is",
                         "BANNED, because that is the case that actually needs a moderator: a",
                         "banned player coming back on a second account. Two accounts owned by",
                         "the same person who did nothing wrong is not news, and an alert for",
                         "every one of them trains your team to ignore the channel.",
                         "",
                         "Links are recorded either way. Even with this off you can always see",
                         "them with /clientaudit alts <player>, and they are written to",
                         "logs/X-Shield PlayerLogs/. Nothing is lost - it just stays quiet.",
                         "",
                         "Switch this on if you want to see every link as it happens.")
                .define("alwaysReportAlts", false);
        // Default false; banLinkedAccounts reads it without a fallback.
        ALT_BAN_LINKED = BUILDER
                .comment("When banning through the Discord button or /clientaudit, also ban",
                         "accounts linked to the same machine.",
                         "",
                         "Needs clientToken above. Think twice: siblings, flatmates and LAN",
                         "parties share a machine, and this bans all of them at once.")
                .define("banLinkedAccounts", false);
        // Closes altdetection so that strict opens as its own top-level table.
        BUILDER.pop();

        // Opens strict; its enabled key is independent of the one in altdetection.
        BUILDER.push("strict");
        STRICT_ENABLED = BUILDER
                .comment("Treat anything that is not part of your modpack as a finding.",
                         "",
                         "This turns the question around. Instead of asking whether a file",
                         "is a known cheat, it asks whether the file belongs here at all.",
                         "That works against cheats nobody has ever seen - which is exactly",
                         "where hash lists and heuristics run out.",
                         "",
                         "The allowed set is built from three sources: the mods the server",
                         "itself runs, the files at least 40% of your players share (which",
                         "covers client-side mods like Sodium or a minimap), and your",
                         "whitelist. Until at least one of those is available, this check",
                         "stays silent rather than accusing everybody.",
                         "",
                         "Expect to whitelist a handful of harmless client mods in the first",
                         "days. The Discord alert has a button for exactly that.")
                .define("enabled", false);
        // Stored under strict.kickOnExtraMods, default false.
        STRICT_KICK = BUILDER
                .comment("Kick players over extra mods instead of only reporting them.",
                         "",
                         "This is the one setting that turns a report into an action without",
                         "any proof of cheating - 'not in the modpack' is not the same as",
                         "'is cheating'. Only switch it on once the reports have been quiet",
                         "for a while.")
                .define("kickOnExtraMods", false);
        // Closes strict before oretracking is pushed.
        BUILDER.pop();

        // ── Ore tracking ──────────────────────────────────────────────────────
        BUILDER.push("oretracking");
        // Becomes oretracking.enabled, read through isOreTrackingEnabled.
        ORE_TRACKING_ENABLED = BUILDER
                .comment("Log ore mining to disk so it survives a server restart.",
                         "Written to logs/X-Shield PlayerLogs/ore-history/<uuid>.csv")
                .define("enabled", true);
        // Stored under oretracking.trackAllPlayers, default true.
        ORE_TRACK_ALL_PLAYERS = BUILDER
                .comment("Track every player, not just flagged ones.",
                         "Needed if you want history from BEFORE someone got flagged -",
                         "which is exactly when it is most useful.")
                .define("trackAllPlayers", true);
        // Range 0..3650, so the value can never be negative.
        ORE_RETENTION_DAYS = BUILDER
                .comment("Delete ore history entries older than this many days. 0 = keep forever.")
                .defineInRange("retentionDays", 90, 0, 3650);
        // Closes oretracking before mining is pushed.
        BUILDER.pop();

        // ── Mining analysis ───────────────────────────────────────────────────
        BUILDER.push("mining");
        // Becomes mining.enabled, read through isMiningAnalysisEnabled.
        MINING_ENABLED = BUILDER
                .comment("Statistical analysis of what players actually dig up.",
                         "",
                         "This is the only check that does not trust the client at all. The",
                         "numbers are produced on the server, from behaviour. It works whether",
                         "the cheat is called hack.jar, sodium.jar, or is not a file at all.",
                         "",
                         "It compares the ore rate of a player against the rate of everybody",
                         "else on this server, and additionally requires that most of those",
                         "ores were fully enclosed in stone - not visible without x-ray.",
                         "Cave explorers have a high ore rate too, but their ores are exposed.",
                         "",
                         "Reports only. Luck exists, quarry mods exist - a human decides.")
                .define("enabled", true);
        // Five default ids; case and surrounding spaces in the file do not matter because
        // getValuableOres normalises them.
        MINING_VALUABLE_ORES = BUILDER
                .comment("Which ores count towards the statistic.",
                         "Coal and copper are deliberately absent: they are everywhere and",
                         "would only dilute the rate.")
                .defineListAllowEmpty("valuableOres", List.of(
                        "minecraft:diamond_ore", "minecraft:deepslate_diamond_ore",
                        "minecraft:emerald_ore", "minecraft:deepslate_emerald_ore",
                        "minecraft:ancient_debris"
                ), e -> e instanceof String s && !s.isBlank());
        // Range 100..10,000,000, default 1500; getMiningMinBlocks widens it to long.
        MINING_MIN_BLOCKS = BUILDER
                .comment("Minimum blocks a player must have mined before the statistic says",
                         "anything at all. Below this, chance dominates.")
                .defineInRange("minBlocksMined", 1500, 100, 10_000_000);
        // Range 1..10,000, default 12; also widened to long by its getter.
        MINING_MIN_ORES = BUILDER
                .comment("Minimum valuable ores before the statistic is used.")
                .defineInRange("minOresFound", 12, 1, 10_000);
        // Range 1.0..50.0 standard deviations, default 6.0.
        MINING_SIGMA = BUILDER
                .comment("How far above the server average a player has to be, in standard",
                         "deviations. 6.0 is deliberately high - at that point luck is not a",
                         "reasonable explanation any more, and false alarms stay rare.")
                .defineInRange("sigmaThreshold", 6.0, 1.0, 50.0);
        // Range 0..100 percent; 0 lifts the enclosed-ore requirement entirely.
        MINING_HIDDEN_PERCENT = BUILDER
                .comment("Additionally required: this percentage of the valuable ores a player",
                         "broke must have been fully enclosed (no air, water or glass on any",
                         "side). Without this, every cave explorer would be flagged.")
                .defineInRange("minHiddenPercent", 65, 0, 100);
        // Range 15..3600 seconds, default 120.
        MINING_CHECK_SECONDS = BUILDER
                .comment("How often the statistic is evaluated, in seconds.",
                         "The counters themselves are free; only this evaluation costs",
                         "anything, and it is a handful of divisions per online player.")
                .defineInRange("checkIntervalSeconds", 120, 15, 3600);
        // Closes mining before network is pushed.
        BUILDER.pop();

        // ── Network ───────────────────────────────────────────────────────────
        BUILDER.push("network");
        // Range 64..16384 entries, default 2048.
        MAX_ENTRIES_PER_PAYLOAD = BUILDER
                .comment("Hard cap on how many entries one audit packet may contain.",
                         "Without a cap a malicious client can send an oversized packet",
                         "repeatedly and fill server RAM and disk.")
                .defineInRange("maxEntriesPerPayload", 2048, 64, 16384);
        // Range 1..300 seconds, default 5.
        MIN_SECONDS_BETWEEN_PAYLOADS = BUILDER
                .comment("Minimum seconds between two accepted audit packets from one player.",
                         "Anything faster is dropped.")
                .defineInRange("minSecondsBetweenPayloads", 5, 1, 300);
        // Closes network; the discord section is pushed together with its long comment in one
        // chained call.
        BUILDER.pop();

        // ── Discord ───────────────────────────────────────────────────────────
        BUILDER.comment("Discord alerts - a bot with buttons, or a plain webhook.",
                        "",
                        "NEVER SET UP A DISCORD BOT BEFORE?",
                        "This third-party guide walks through it with screenshots:",
                        "  https://guides.example/projects/discord-integration/quick-setup",
                        "",
                        "It was written for a different mod, so follow steps 1-3 and stop there:",
                        "  1. Discord Developer Portal -> New Application -> Bot, copy the token",
                        "  2. invite the bot to your server (the applications.commands scope is enough)",
                        "  3. Settings -> Appearance -> Developer Mode, then right-click your alert",
                        "     channel -> Copy Channel ID",
                        "",
                        "Two places where that guide does NOT apply here:",
                        "",
                        "  * It tells you to enable all intents. X-SHIELD does not need any of them.",
                        "    It connects with intents=0 - button presses arrive over the gateway",
                        "    regardless of intents. Leave the privileged intents switched OFF; the",
                        "    bot works without them and asks for less.",
                        "",
                        "  * Its step 4 names botChannel and adminRoleIDs. Those are that mod's",
                        "    settings. Here the two values go into botToken and channelId below,",
                        "    and there is no role setting - who may press the buttons is decided",
                        "    by who can see the channel.",
                        "",
                        "Channel permissions the bot needs: Send Messages and Embed Links. That",
                        "is all - it never reads chat.").push("discord");
        // Default empty; isDiscordEnabled tests only this value, after trimming.
        DISCORD_WEBHOOK_URL = BUILDER
                .comment("Webhook URL for simple POST alerts (fallback if bot is not configured).",
                         "Leave empty to disable.")
                .define("webhookUrl", "");
        // Default sender name, used as stored.
        DISCORD_BOT_NAME = BUILDER
                .comment("Username shown as the sender in Discord (webhook mode).")
                .define("botName", "X-SHIELD");
        // Default empty; read trimmed through getBotToken.
        DISCORD_BOT_TOKEN = BUILDER
                .comment("Discord Bot token - enables embeds with buttons, ore tracker, alt alerts.",
                         "If set, the bot takes priority over webhookUrl.",
                         "",
                         "Where to get one, step by step (third-party guide, steps 1-3):",
                         "  https://guides.example/projects/discord-integration/quick-setup",
                         "Ignore its advice to enable all intents - X-SHIELD connects with",
                         "intents=0 and does not need them.",
                         "",
                         "This file is NOT sent to clients (config type COMMON), but treat the",
                         "token as a secret anyway and never commit it anywhere public.",
                         "If it ever leaks, regenerate it in the Developer Portal - anyone who",
                         "has it can act as your bot.")
                .define("botToken", "");
        // Read trimmed through getChannelId; an empty value keeps isBotConfigured false even when
        // a token is set.
        DISCORD_CHANNEL_ID = BUILDER
                .comment("Discord channel ID where the bot posts alerts.",
                         "Turn on Developer Mode (Settings -> Appearance), then right-click",
                         "the channel -> Copy Channel ID. It is a long number, not the name.")
                .define("channelId", "");
        // Read trimmed; hasBanLogChannel is true only for a non-empty value.
        DISCORD_BAN_LOG_CHANNEL_ID = BUILDER
                .comment("Optional separate channel ID for clean ban logs. Empty = disabled.")
                .define("banLogChannelId", "");
        // Range 0..3600 seconds; 0 gives a cooldown of 0 ms.
        DISCORD_COOLDOWN_SECONDS = BUILDER
                .comment("Minimum seconds between two Discord alerts for the same player.")
                .defineInRange("cooldownSeconds", 60, 0, 3600);
        BUILDER.pop();

        // ── Messages ──────────────────────────────────────────────────────────
        BUILDER.push("messages");
        // The default string already contains real line breaks from its Java escapes; the getter
        // also turns the two-character sequence backslash-n typed in the file into a break.
        KICK_MESSAGE = BUILDER
                .comment("Shown when a player is kicked. %detected% = the detected mod/pack.",
                         "Use \\n for a new line.")
                .define("kickMessage", "You have been kicked by an administrator.\n\nDetected: %detected%");
        // Default contains the %detected% placeholder once, between two blank lines.
        BAN_MESSAGE = BUILDER
                .comment("Shown when a player is banned. %detected% = the detected mod/pack.")
                .define("banMessage", "You have been banned from this server.\n\nDetected: %detected%\n\nIf you were banned falsely, make an appeal on Discord.");
        // The default is split over two literals joined with plus, giving a single string.
        TIMEOUT_KICK_MESSAGE = BUILDER
                .comment("Shown when a client fails to answer the integrity challenge.")
                .define("timeoutKickMessage",
                        "Client verification failed.\n\nYour client did not respond to the integrity check in time.\n"
                        + "Make sure Client Audit is installed and up to date, then rejoin.");
        // Closes messages before autoshame is pushed.
        BUILDER.pop();

        // ── Auto-shame ────────────────────────────────────────────────────────
        BUILDER.push("autoshame");
        // Becomes autoshame.enabled; isAutoShameEnabled consults it only while no runtime override
        // is set.
        AUTO_SHAME = BUILDER
                .comment("Broadcast a random shame message when someone is flagged.",
                         "Toggle at runtime: /clientaudit autoshame on|off")
                .define("enabled", false);
        BUILDER.pop();

        // Must stay the last step of the initializer: it freezes every define above into the spec,
        // and the pop before it leaves the builder at the top level.
        SPEC = BUILDER.build();
    }

    // ── Getters / Setters ─────────────────────────────────────────────────────

    public static List<String> getKeywords() { return (List<String>) KEYWORDS.get(); }
    /**
     * Unchecked cast of the stored list; each element already passed the non-blank string check
     * when the file was loaded.
     */
    public static List<String> getWhitelist() { return (List<String>) MOD_ID_WHITELIST.get(); }
    /**
     * The master switch falls back to true, its spec default, while the config is unloaded.
     */
    public static boolean isEnabled() { return safe(ENABLED::get, true); }
    public static int getRequiredPermissionLevel() { return REQUIRED_PERMISSION_LEVEL.get(); }
    public static boolean isKeywordsEnabled() { return KEYWORDS_ENABLED.get(); }
    public static boolean isBlacklistEnabled() { return BLACKLIST_ENABLED.get(); }
    public static boolean isXrayHeuristicEnabled() { return safe(XRAY_HEURISTIC_ENABLED::get, true); }
    public static int getXrayThreshold() { return safe(XRAY_SCORE_THRESHOLD::get, 3); }
    public static boolean scanShaderpacks() { return safe(SCAN_SHADERPACKS::get, true); }
    public static boolean scanFolderPacks() { return safe(SCAN_FOLDER_PACKS::get, true); }
    public static boolean isHeartbeatEnabled() { return HEARTBEAT_ENABLED.get(); }
    public static int getHeartbeatMinSeconds() { return HEARTBEAT_MIN_SECONDS.get(); }
    /**
     * Returns the larger of the two bounds, so min 600 and max 300 give 600 from here while
     * getHeartbeatMinSeconds also returns 600, which collapses the random range to a fixed
     * interval.
     */
    public static int getHeartbeatMaxSeconds() { return Math.max(HEARTBEAT_MAX_SECONDS.get(), HEARTBEAT_MIN_SECONDS.get()); }
    public static int getHeartbeatTimeoutSeconds() { return HEARTBEAT_TIMEOUT_SECONDS.get(); }
    public static boolean kickOnTimeout() { return KICK_ON_TIMEOUT.get(); }
    public static int getSuspiciousThreshold() { return THRESHOLD_SUSPICIOUS.get(); }
    public static int getStrongThreshold() { return THRESHOLD_STRONG.get(); }
    public static int getActionThreshold() { return THRESHOLD_ACTION.get(); }
    public static boolean flagUnknownFiles() { return FLAG_UNKNOWN_FILES.get(); }
    public static boolean autoKickOnBlacklist() { return AUTO_KICK_BLACKLIST.get(); }
    public static boolean autoKickOnXray() { return AUTO_KICK_XRAY.get(); }
    public static boolean autoBanOnBlacklist() { return AUTO_BAN_BLACKLIST.get(); }

    /**
     * Parsing tolerates case and surrounding spaces: " timed " becomes TIMED.
     */
    public static TempBanManager.BanMode getBanMode() {
        try {
            return TempBanManager.BanMode
                    .valueOf(BAN_MODE.get().trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            // Reached when valueOf rejects an unknown name or when reading the value fails, for
            // example before loading; a misspelled mode thus behaves like the spec default.
            return TempBanManager.BanMode.UNTIL_REMOVED_OR_EXPIRED;
        }
    }
    /**
     * Widens the int to long so duration arithmetic in minutes or milliseconds does not overflow
     * an int.
     */
    public static long getBanDurationMinutes() { return BAN_DURATION_MINUTES.get(); }
    public static boolean escalateRepeatOffenders() { return BAN_ESCALATE.get(); }
    public static int getMaxEscalationFactor() { return BAN_MAX_ESCALATION.get(); }
    public static String getBanScreenTitle() { return BAN_SCREEN_TITLE.get(); }
    /**
     * Trimmed, so whitespace-only text counts as empty.
     */
    public static String getAppealText() { return BAN_APPEAL_TEXT.get().trim(); }
    public static boolean autoKickOnScreening() { return AUTO_KICK_SCREENING.get(); }
    public static boolean isPlatformScreeningEnabled() { return PLATFORM_SCREENING.get(); }
    public static List<String> getProjectBlacklist() { return (List<String>) PROJECT_BLACKLIST.get(); }
    /**
     * Static synchronized, so it shares the class lock with both whitelist methods; the read,
     * copy, check and set run as one step and two concurrent adds cannot lose each other's entry.
     */
    public static synchronized boolean addProjectToBlacklist(String id) {
        // Null and blank ids are refused with false and leave the list untouched.
        if (id == null || id.isBlank()) return false;
        String clean = id.trim();
        // Works on a copy so the list obtained from the config value is never changed in place;
        // the copy is written back through set.
        List<String> current = new ArrayList<>(getProjectBlacklist());
        // Duplicates are detected case-insensitively: with "X-Ray" already stored, adding " x-ray
        // " trims to "x-ray", matches, and returns false without writing.
        for (String e : current) if (e.equalsIgnoreCase(clean)) return false;
        current.add(clean);
        // Replaces the stored list with the extended copy; true tells the caller an entry was
        // added.
        PROJECT_BLACKLIST.set(current);
        return true;
    }

    public static boolean isModrinthEnabled() { return MODRINTH_ENABLED.get(); }
    /**
     * Both conditions must hold: the switch on and a key that is non-empty after trimming, so a
     * key of only spaces keeps the lookup off.
     */
    public static boolean isCurseForgeEnabled() {
        return CURSEFORGE_ENABLED.get() && !getCurseForgeApiKey().isEmpty();
    }
    public static String getCurseForgeApiKey() { return CURSEFORGE_API_KEY.get().trim(); }
    public static int getReputationCacheDays() { return REPUTATION_CACHE_DAYS.get(); }
    public static int getApiRequestsPerMinute() { return API_REQUESTS_PER_MINUTE.get(); }
    /**
     * Builds the User-Agent for platform lookups from a fixed prefix plus the trimmed contact.
     */
    public static String getUserAgent() {
        String contact = API_CONTACT.get().trim();
        // With contact C the result ends in "audit; C)"; with an empty contact the "; " separator
        // is left out and the string ends in "audit)".
        return "ClientAudit/1.0 (Minecraft server mod audit"
                + (contact.isEmpty() ? "" : "; " + contact) + ")";
    }

    public static boolean isAltDetectionEnabled() { return ALT_DETECTION_ENABLED.get(); }
    public static int getAltSimilarityPercent() { return ALT_SIMILARITY_PERCENT.get(); }
    public static int getAltBaselinePercent() { return ALT_BASELINE_PERCENT.get(); }
    public static int getAltMinDistinctiveFiles() { return ALT_MIN_DISTINCTIVE.get(); }
    public static boolean useIpCorrelation() { return ALT_USE_IP.get(); }
    /**
     * The four client-token getters go through safe with fallbacks matching their spec defaults of
     * false, false, 5 and false.
     */
    public static boolean isClientTokenEnabled() { return safe(ALT_CLIENT_TOKEN::get, false); }
    public static boolean isClientTokenRequired() { return safe(ALT_CLIENT_TOKEN_REQUIRED::get, false); }
    public static int getMaxDevicesPerAccount() { return safe(ALT_MAX_DEVICES::get, 5); }
    public static boolean alwaysReportAlts() { return safe(ALT_ALWAYS_REPORT::get, false); }
    public static boolean banLinkedAccounts() { return ALT_BAN_LINKED.get(); }
    public static boolean isStrictModpackMode() { return STRICT_ENABLED.get(); }
    public static boolean kickOnExtraMods() { return STRICT_KICK.get(); }

    public static boolean isOreTrackingEnabled() { return ORE_TRACKING_ENABLED.get(); }
    public static boolean trackAllPlayers() { return ORE_TRACK_ALL_PLAYERS.get(); }
    public static int getOreRetentionDays() { return ORE_RETENTION_DAYS.get(); }

    public static int getMaxEntriesPerPayload() { return MAX_ENTRIES_PER_PAYLOAD.get(); }
    public static int getMinSecondsBetweenPayloads() { return MIN_SECONDS_BETWEEN_PAYLOADS.get(); }

    // ── Discord ───────────────────────────────────────────────────────────────

    public static String getWebhookUrl() { return DISCORD_WEBHOOK_URL.get().trim(); }
    public static String getBotName() { return DISCORD_BOT_NAME.get(); }
    /**
     * Counts only the webhook; a configured bot without a webhook leaves this false, so callers
     * check isBotConfigured separately.
     */
    public static boolean isDiscordEnabled() { return !getWebhookUrl().isEmpty(); }

    public static String getBotToken() { return DISCORD_BOT_TOKEN.get().trim(); }
    public static String getChannelId() { return DISCORD_CHANNEL_ID.get().trim(); }
    public static String getBanLogChannelId() { return DISCORD_BAN_LOG_CHANNEL_ID.get().trim(); }
    /**
     * True only for a non-empty trimmed channel id.
     */
    public static boolean hasBanLogChannel() { return !getBanLogChannelId().isEmpty(); }
    /**
     * Requires both token and channel after trimming; either one alone is not enough.
     */
    public static boolean isBotConfigured() {
        return !getBotToken().isEmpty() && !getChannelId().isEmpty();
    }

    /**
     * The 1000L literal makes the multiplication long: 60 seconds gives 60,000 ms.
     */
    public static long getDiscordCooldownMs() { return DISCORD_COOLDOWN_SECONDS.get() * 1000L; }

    /**
     * Turns the two-character sequence backslash-n into a real line break first, then removes
     * every carriage return, so "A\r\nB" and "A\\nB" both become A, line break, B.
     */
    public static String getKickMessageTemplate() {
        return KICK_MESSAGE.get().replace("\\n", "\n").replace("\r", "");
    }

    /**
     * Same translation as the kick template; placeholders such as %detected% are left for the
     * caller to fill.
     */
    public static String getBanMessageTemplate() {
        return BAN_MESSAGE.get().replace("\\n", "\n").replace("\r", "");
    }

    /**
     * Same translation; this message has no placeholder.
     */
    public static String getTimeoutKickMessage() {
        return TIMEOUT_KICK_MESSAGE.get().replace("\\n", "\n").replace("\r", "");
    }

    // ── Whitelist ─────────────────────────────────────────────────────────────

    public static synchronized boolean addModIdToWhitelist(String id) {
        // Same rules as addProjectToBlacklist: null or blank ids are refused, the id is trimmed,
        // and a case-insensitive duplicate returns false without writing.
        if (id == null || id.isBlank()) return false;
        String clean = id.trim();
        // Copies the current list so the config value is only changed through set, under the class
        // lock held by this synchronized method.
        List<String> current = new ArrayList<>(MOD_ID_WHITELIST.get());
        for (String s : current) if (s.equalsIgnoreCase(clean)) return false;
        current.add(clean);
        MOD_ID_WHITELIST.set(current);
        // set only changes the loaded config; save writes the file so the change survives a restart.
        MOD_ID_WHITELIST.save();
        return true;
    }

    /**
     * Removes every entry equal to the trimmed id ignoring case, so with "Sodium" and "sodium"
     * both stored, removing "SODIUM" drops both and returns true.
     */
    public static synchronized boolean removeModIdFromWhitelist(String id) {
        if (id == null || id.isBlank()) return false;
        String clean = id.trim();
        List<String> current = new ArrayList<>(MOD_ID_WHITELIST.get());
        boolean removed = current.removeIf(s -> s.equalsIgnoreCase(clean));
        // Writes back only when something was removed; a miss returns false and leaves the stored
        // list as it was.
        if (removed) {
            MOD_ID_WHITELIST.set(current);
            MOD_ID_WHITELIST.save();
        }
        return removed;
    }

    /**
     * Falls back to true before loading, matching the spec default.
     */
    public static boolean isModAnalysisEnabled() { return safe(MOD_ANALYSIS_ENABLED::get, true); }
    public static boolean isVariantDetectionEnabled() { return VARIANT_DETECTION.get(); }
    public static boolean useModpackBaseline() { return MODPACK_BASELINE.get(); }
    public static boolean isSliceChallengeEnabled() { return SLICE_CHALLENGES.get(); }
    public static boolean isAdaptiveFrequencyEnabled() { return ADAPTIVE_FREQUENCY.get(); }
    public static int getMaxChallengesPerPass() { return MAX_CHALLENGES_PER_PASS.get(); }
    public static int getStaleAnswersBeforeFlag() { return STALE_ANSWERS_BEFORE_FLAG.get(); }

    public static boolean isMiningAnalysisEnabled() { return MINING_ENABLED.get(); }
    /**
     * Both mining minimums are widened from their int values to long.
     */
    public static long getMiningMinBlocks() { return MINING_MIN_BLOCKS.get(); }
    public static long getMiningMinOres() { return MINING_MIN_ORES.get(); }
    public static double getMiningSigmaThreshold() { return MINING_SIGMA.get(); }
    /**
     * Returns the integer percentage 0..100 as configured, for example 65, not 0.65.
     */
    public static int getMiningHiddenRatio() { return MINING_HIDDEN_PERCENT.get(); }
    public static int getMiningCheckSeconds() { return MINING_CHECK_SECONDS.get(); }

    /**
     * Identity of the list the current set was built from; it starts as null, so the first call
     * always builds the set.
     */
    private static volatile List<? extends String> cachedOreSource;
    /**
     * Starts as an empty immutable set and is only ever replaced with another immutable one, never
     * changed in place.
     */
    private static volatile Set<String> cachedOreSet = Set.of();

    /**
     * Rebuilds the set only when the config hands out a different list object; reads with an
     * unchanged list return the cached set without any work.
     */
    public static Set<String> getValuableOres() {
        List<? extends String> current = MINING_VALUABLE_ORES.get();
        // Compares references, not contents: a reload that produces a new list object triggers a
        // rebuild even when the ids are equal.
        if (current != cachedOreSource) {
            Set<String> rebuilt = new HashSet<>();
            // Normalises each id, so " Minecraft:Diamond_Ore " becomes "minecraft:diamond_ore".
            for (String s : current) rebuilt.add(s.trim().toLowerCase());
            // The set is published before the source reference; a thread that sees the new source
            // through the volatile read therefore also sees the matching set, and two threads
            // rebuilding at once produce equal sets.
            cachedOreSet = Set.copyOf(rebuilt);
            cachedOreSource = current;
        }
        return cachedOreSet;
    }

    // ── Auto-shame ────────────────────────────────────────────────────────────

    /** Returns the effective state — runtime override takes priority over the config value. */
    public static boolean isAutoShameEnabled() {
        // Once set, the override wins over the config value; the setter takes a primitive boolean,
        // so the override can never go back to null through it.
        if (autoShameRuntimeOverride != null) return autoShameRuntimeOverride;
        return AUTO_SHAME.get();
    }

    /** Sets the runtime override used by the autoshame command. */
    public static void setAutoShameOverride(boolean value) { autoShameRuntimeOverride = value; }

    /**
     * Must run while a mod container is active, during mod construction, because that container
     * receives the registration.
     */
    public static void register() {
        ModContainer container = ModLoadingContext.get().getActiveContainer();
        // Registers SPEC as a COMMON config under the given file name; every value handle above
        // reads from that file once the loader has loaded it.
        container.registerConfig(ModConfig.Type.COMMON, SPEC, "xshield-server.toml");
    }
}
