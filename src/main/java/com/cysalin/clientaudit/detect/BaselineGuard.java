/*
 * Filters scanned files before their hashes may count toward the shared baseline that AltDetector
 * derives. The no-argument overload reads the threshold, keywords and whitelist from
 * AntiXrayConfig and delegates to the pure overload. That overload applies its checks in a fixed
 * order, and a whitelist hit wins over every later check.
 */
package com.cysalin.clientaudit.detect;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.scan.FileFingerprint;

import java.util.List;

/**
 * Decides whether a scanned file is SAFE to learn from for the shared-modpack baseline
 * used by {@link AltDetector#recordAndMatch}.
 */
public final class BaselineGuard {

    private BaselineGuard() {
    }

    public static boolean mayJoinBaseline(FileFingerprint file) {
        return mayJoinBaseline(file, AntiXrayConfig.getXrayThreshold(),
                AntiXrayConfig.getKeywords(), AntiXrayConfig.getWhitelist());
    }

    /**
     * True if the file is whitelisted, or if it is not X-Ray-suspicious, matches no
     * keyword and is not on the hash blacklist. If the blacklist cannot be consulted,
     * the file does not join the baseline.
     */
    public static boolean mayJoinBaseline(FileFingerprint file, int xrayThreshold,
                                          List<String> keywords, List<String> whitelist) {
        // A null file is never admitted.
        if (file == null) return false;

        // 1. Whitelisted = already judged safe.
        if (isWhitelisted(file, whitelist)) return true;

        // 2. X-Ray suspicion.
        if (file.xrayScore() >= xrayThreshold) return false;

        // 3. Cheat-name keywords.
        if (matchesKeyword(file, keywords)) return false;

        // 4. Known-bad hashes.
        try {
            // Only a null result from the blacklist lets the file in. Any error from the lookup,
            // including an Error, keeps it out.
            return HashBlacklist.match(file.sha256()) == null;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isWhitelisted(FileFingerprint file, List<String> whitelist) {
        if (whitelist == null || whitelist.isEmpty()) return false;
        // Every key DetectionEngine.whitelistKeys yields for the file is compared
        // case-insensitively with each whitelist entry. Null entries are ignored.
        for (String key : DetectionEngine.whitelistKeys(file)) {
            for (String w : whitelist) {
                if (w != null && w.equalsIgnoreCase(key)) return true;
            }
        }
        return false;
    }

    private static boolean matchesKeyword(FileFingerprint file, List<String> keywords) {
        if (keywords == null || keywords.isEmpty()) return false;
        // Display name, id and file name are all checked, so a renamed jar can't hide a cheat name.
        String hay = normalize(file.displayName() + " " + file.id() + " " + file.fileName());
        for (String kw : keywords) {
            // Both sides are normalized, so a keyword such as "X-Ray" matches a name containing
            // "xray". Keywords that normalize to nothing are skipped because an empty needle would
            // match every file.
            String needle = normalize(kw);
            if (!needle.isEmpty() && hay.contains(needle)) return true;
        }
        return false;
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        // Lowercases, then strips everything but ASCII letters and digits, so spaces, dashes and
        // dots vanish before matching.
        return raw.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
}
