/*
 * Runs each scanned file through an ordered chain of checks and collects Detection records without
 * acting on them. evaluate reads the config switches and lists once, then for every
 * non-whitelisted file consults the hash blacklist, the xray score, the ReputationCache entry, the
 * variant index, the behaviour rules, ModpackPolicy and name keywords. Hash and project blacklist
 * hits end that file's checks early and also teach VariantIndex the file's structure, so later
 * repacks with a different hash can be matched by addVariantDetection. Unresolved files are
 * gathered across the loop and reported once at the end as a single detection with no file
 * attached.
 */
package com.cysalin.clientaudit.detect;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.reputation.ReputationCache;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.server.ModWhitelist;
import com.cysalin.clientaudit.server.VariantIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a scan result into detections.
 *
 * Checks applied to each non-whitelisted file:
 *   1. SHA-256 hash blacklist  — exact known-bad file.
 *   2. Xray heuristic           — a pack that makes common blocks invisible.
 *   3. Project blacklist        — the file resolved to a banned project.
 *   4. Platform screening       — the platform marked the file as suspicious.
 *   5. Structural variant and mod behaviour analysis.
 *   6. Modpack policy           — a mod that is not part of the server's modpack.
 *   7. File-name keywords       — weakest; names are trivially spoofable.
 * Files no platform recognised are grouped into one informational detection.
 *
 * Detections are not acted on here; {@link EvidenceScore} weighs them.
 */
public final class DetectionEngine {

    private DetectionEngine() {}

    /**
     * Returns an empty list when the feature is off. Otherwise a file can collect several
     * detections, because only the two blacklist checks stop its processing early.
     */
    public static List<Detection> evaluate(List<FileFingerprint> entries) {
        List<Detection> out = new ArrayList<>();
        if (!AntiXrayConfig.isEnabled()) return out;

        List<String> keywords = AntiXrayConfig.getKeywords();
        List<String> whitelist = AntiXrayConfig.getWhitelist();
        // unknownFiles collects the files to name in the closing summary, while baselineKnown only
        // counts the unresolved files that the modpack baseline already contains.
        List<FileFingerprint> unknownFiles = new ArrayList<>();
        int baselineKnown = 0;

        for (FileFingerprint file : entries) {
            // A file matching any spelling from whitelistKeys gets no detection of any kind and is
            // not counted among unknown files either.
            if (isWhitelisted(file, whitelist)) continue;

            // 1. Hash blacklist - definitive.
            if (AntiXrayConfig.isBlacklistEnabled()) {
                // match loads the list on first use and compares in lowercase; a null or empty
                // hash never matches.
                String hit = HashBlacklist.match(file.sha256());
                if (hit != null) {
                    out.add(new Detection(Detection.Severity.CRITICAL, Detection.Source.BLACKLIST, file,
                            "blacklisted: " + hit));
                    rememberVariant(file, "blacklisted: " + hit);
                    // Skips every later check, so a hash-blacklisted file yields exactly this one
                    // detection.
                    continue;
                }
            }

            // 2. Xray heuristic - a pack that makes at least the configured number
            //    of common blocks invisible.
            if (AntiXrayConfig.isXrayHeuristicEnabled() && file.isPack()
                    && file.xrayScore() >= AntiXrayConfig.getXrayThreshold()) {
                // There is no continue here, so a pack at or over the threshold still goes through
                // the platform, modpack and keyword checks and can collect more detections.
                out.add(new Detection(Detection.Severity.CRITICAL, Detection.Source.XRAY_HEURISTIC, file,
                        file.xrayScore() + " common blocks made invisible"));
            }

            // 3+. Platform-backed signals.
            ReputationCache.Entry rep = ReputationCache.get(file.sha256());
            // A null entry means the cache holds nothing for this hash. In that case the
            // unknown-file grouping and the variant and behaviour checks below are all skipped.
            boolean platformKnown = rep != null && rep.known();

            if (platformKnown) {
                // A project hit ends the file's checks the same way a hash hit does, and it seeds
                // the variant index under the project's name.
                if (isProjectBlacklisted(rep.projectId())) {
                    out.add(new Detection(Detection.Severity.CRITICAL, Detection.Source.PROJECT_BLACKLIST, file,
                            "blacklisted project: " + rep.name() + " (" + rep.url() + ")"));
                    rememberVariant(file, "blocked project " + rep.name());
                    continue;
                }
                if (rep.suspicious()) {
                    // EvidenceScore reads this reason text and gives 60 points when it starts with
                    // "platform title" and 30 otherwise.
                    out.add(new Detection(Detection.Severity.CRITICAL, Detection.Source.PLATFORM_SCREENING, file,
                            rep.suspicionReason() + " — " + rep.url()));
                }
            } else if (rep != null && AntiXrayConfig.flagUnknownFiles()) {
                // Resolved to nothing. Files the modpack baseline already knows are
                // only counted; the rest are grouped into one report below.
                if (AltDetector.isModpackFile(file.sha256())) baselineKnown++;
                else unknownFiles.add(file);
            }

            // Structural variant + behavioural assessment. Both run whether or not
            // the file resolved on a platform.
            if (rep != null) {
                // platformKnown is passed on because, without an active baseline, the behaviour
                // check skips files that a platform resolved.
                addVariantDetection(out, file);
                addBehaviorDetection(out, file, platformKnown);
            }

            // Modpack policy - only ever a warning. Only an EXTRA verdict is a
            // finding; UNDECIDABLE must not be treated as one.
            if (ModpackPolicy.check(file) == ModpackPolicy.Verdict.EXTRA) {
                // This runs for every non-whitelisted file that got past the blacklist continues,
                // including files with no reputation entry.
                out.add(new Detection(Detection.Severity.WARNING, Detection.Source.NOT_IN_MODPACK, file,
                        "not part of this server's modpack"));
            }

            // 4. File-name keywords - weakest automatic signal.
            if (AntiXrayConfig.isKeywordsEnabled()) {
                // Only the first matching keyword in config order is reported, so a file gets at
                // most one KEYWORD detection.
                String matched = matchKeyword(file, keywords);
                if (matched != null) {
                    out.add(new Detection(Detection.Severity.WARNING, Detection.Source.KEYWORD, file,
                            "name contains \"" + matched + "\""));
                }
            }
        }

        // One line covering every file the lookup services did not recognise,
        // listing the first few. Files from the modpack baseline are left out of
        // the count and only noted at the end.
        if (!unknownFiles.isEmpty()) {
            // For example, with 8 unknown files the line names the ids of the first five and ends
            // with ", … +3".
            StringBuilder sb = new StringBuilder();
            sb.append(unknownFiles.size()).append(" file(s) not found on Modrinth");
            if (!AntiXrayConfig.isCurseForgeEnabled()) {
                sb.append(" (CurseForge lookup off — free key at console.curseforge.com removes most of this)");
            }
            int shown = Math.min(unknownFiles.size(), 5);
            sb.append(": ");
            for (int i = 0; i < shown; i++) {
                if (i > 0) sb.append(", ");
                sb.append(unknownFiles.get(i).id());
            }
            if (unknownFiles.size() > shown) sb.append(", … +").append(unknownFiles.size() - shown);
            // The baseline note only appears when at least one unknown file remains, because this
            // whole block is skipped otherwise.
            if (baselineKnown > 0) {
                sb.append(" — ").append(baselineKnown)
                        .append(" more are part of your modpack baseline and no longer reported");
            }
            // The file is null because the detection covers the whole group; EvidenceScore scores
            // it as one UNKNOWN_FILE worth 5 points however many files it lists.
            out.add(new Detection(Detection.Severity.INFO, Detection.Source.UNKNOWN_FILE, null, sb.toString()));
        }
        return out;
    }

    /** Adds a file's structural fingerprint to the variant index. */
    private static void rememberVariant(FileFingerprint file, String label) {
        // Only called for blacklist and project blacklist hits, so the index learns structures
        // from definitive evidence only. A file with an empty structuralId is never stored.
        if (!AntiXrayConfig.isVariantDetectionEnabled()) return;
        if (file.structuralId().isEmpty()) return;
        VariantIndex.learn(file.structuralId(), label, file.fileName());
    }

    /**
     * Reports a file whose structural fingerprint matches one previously flagged
     * here, despite having a different hash.
     */
    private static void addVariantDetection(List<Detection> out, FileFingerprint file) {
        if (!AntiXrayConfig.isVariantDetectionEnabled()) return;
        if (file.structuralId().isEmpty()) return;
        // A null result means no previously flagged structure matches, and nothing is reported.
        VariantIndex.Known known = VariantIndex.match(file.structuralId());
        if (known == null) return;
        // When the file is part of the modpack baseline, say so in the reason
        // rather than dropping the detection.
        String spread = AntiXrayConfig.useModpackBaseline() && AltDetector.isModpackFile(file.sha256())
                ? " — note: most players here have this file, so check the index entry" : "";
        out.add(new Detection(Detection.Severity.WARNING, Detection.Source.STRUCTURAL_VARIANT, file,
                "same internal structure as a file previously flagged here (" + known.label()
                        + ") — different hash, likely repacked" + spread));
    }

    /**
     * Scores a mod's behaviour flags and reports it when the assessed weight
     * reaches 45. Files already accounted for by the modpack baseline (or, without
     * a baseline, known to a platform) are skipped.
     */
    private static void addBehaviorDetection(List<Detection> out, FileFingerprint file, boolean platformKnown) {
        // Only mods that carry at least one behaviour flag are assessed.
        if (!AntiXrayConfig.isModAnalysisEnabled()) return;
        // Mods with behaviour flags only.
        if (!file.isMod() || file.behaviorFlags().isEmpty()) return;
        // With an active baseline, skip files the baseline contains. Without one,
        // fall back to skipping files a platform knows.
        boolean baselineActive = AntiXrayConfig.useModpackBaseline()
                && AltDetector.baselineReady();
        if (baselineActive) {
            if (AltDetector.isModpackFile(file.sha256())) return;
        } else if (platformKnown) {
            return;
        }

        BehaviorRules.Assessment assessment = BehaviorRules.assess(file);
        // The weight must reach 45 to be reported; EvidenceScore later scores the same file
        // through BehaviorRules.weightOf.
        if (assessment.weight() < BehaviorRules.REPORT_THRESHOLD) return;

        // A WARNING, never CRITICAL: this is inference about a single file.
        out.add(new Detection(Detection.Severity.WARNING, Detection.Source.MOD_BEHAVIOR, file,
                assessment.summary()));
    }

    /**
     * Matches every spelling from {@link #whitelistKeys} against the config
     * whitelist and the in-game whitelist, ignoring case.
     */
    private static boolean isWhitelisted(FileFingerprint file, List<String> configWhitelist) {
        for (String candidate : whitelistKeys(file)) {
            for (String entry : configWhitelist) {
                if (entry.equalsIgnoreCase(candidate)) return true;
            }
            if (ModWhitelist.isWhitelisted(candidate)) return true;
        }
        return false;
    }

    /** Every spelling of a file that a config or in-game whitelist entry might use. */
    public static List<String> whitelistKeys(FileFingerprint file) {
        // For an id "file/foo.jar" with file name "foo.jar", the keys are "file/foo.jar",
        // "foo.jar" and "foo". The second "foo.jar" from the file name is dropped as a duplicate.
        List<String> keys = new ArrayList<>(4);
        addKey(keys, file.id());
        if (file.id() != null && file.id().startsWith("file/")) {
            addKey(keys, file.id().substring("file/".length()));
        }
        addKey(keys, file.fileName());
        addKey(keys, stripExtension(file.fileName()));
        return keys;
    }

    /**
     * Keys are trimmed, blank values are dropped, and duplicates are skipped without regard to
     * case, so the first spelling added is the one kept.
     */
    private static void addKey(List<String> keys, String value) {
        if (value == null) return;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return;
        for (String existing : keys) {
            if (existing.equalsIgnoreCase(trimmed)) return;
        }
        keys.add(trimmed);
    }

    private static String stripExtension(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".hidden" whole; "a.b.jar" becomes "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String matchKeyword(FileFingerprint file, List<String> keywords) {
        // Normalise by stripping punctuation so "xray-ultimate" still matches "xrayultimate".
        String haystack = normalize(file.displayName() + " " + file.id() + " " + file.fileName());
        for (String kw : keywords) {
            // A keyword that normalises to nothing would be contained in every name.
            String needle = normalize(kw);
            if (!needle.isEmpty() && haystack.contains(needle)) return kw;
        }
        return null;
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        // Lowercases and then drops everything outside a-z and 0-9, so spaces, dashes and
        // non-ASCII letters all disappear.
        return raw.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    private static boolean isProjectBlacklisted(String projectId) {
        // Project ids compare without regard to case, and a missing id is never blacklisted.
        if (projectId == null || projectId.isEmpty()) return false;
        for (String blocked : AntiXrayConfig.getProjectBlacklist()) {
            if (blocked.equalsIgnoreCase(projectId)) return true;
        }
        return false;
    }
}
