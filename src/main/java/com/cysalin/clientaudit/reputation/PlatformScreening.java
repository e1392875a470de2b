/*
 * Decides whether a mod's store title, slug and description read as xray content, by substring
 * matching after normalization. The config-driven overload checks the enable switch and supplies
 * the keyword list; the four-argument overload does the work in three steps. First, a benign
 * marker in the title or slug clears the result at once. Next, any keyword found in the title or
 * slug flags it. Last, keywords of five or more normalized characters are sought in the combined
 * text, and there a benign marker anywhere clears the hit. The first matching keyword in list
 * order decides the Verdict.
 */
package com.cysalin.clientaudit.reputation;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.util.List;
import java.util.Locale;

/**
 * Offline, content-level screening of a mod's <b>platform metadata</b> (its public store page title,
 * slug and description) for xray terminology. A pure text predicate over the given strings, with no
 * network access.
 *
 * <p>Unknown / empty metadata is never flagged — the predicate only fires when the title, slug or
 * description matches an xray keyword, and a benign marker (anti-cheat / detector / blocker wording)
 * keeps the result clean.
 */
public final class PlatformScreening {

    private PlatformScreening() {}

    /**
     * Words that identify a mod as an xray-related <em>protection</em> tool (an anti-cheat / detector /
     * blocker). Compared after {@link #normalize(String)} as substrings of the normalized text.
     */
    private static final List<String> BENIGN_MARKERS = List.of(
            "antixray", "antix-ray", "xrayblocker", "xraysnitch", "snitch",
            "anticheat", "anti-cheat", "antihack", "nocheat",
            "detector", "detection", "blocker", "prevent", "protection",
            "obfuscat", "guard", "shield", "watchdog", "audit");

    /**
     * Outcome of a screen. {@code matchedKeyword} is the xray term that fired (null when clean);
     * {@code evidence} is a one-line human description of where it was found (null when clean).
     */
    public record Verdict(boolean suspicious, String matchedKeyword, String evidence) {
        /**
         * This one instance is returned for every clean result, so every clean verdict has a null
         * keyword and null evidence.
         */
        public static final Verdict CLEAN = new Verdict(false, null, null);
    }

    /**
     * Screens a mod's platform metadata for xray content using the config-driven keyword list.
     * Returns {@link Verdict#CLEAN} when platform screening is disabled.
     *
     * @param title       platform project / file title; may be empty
     * @param description public page description; may be empty
     * @param slug        platform slug; may be empty
     */
    public static Verdict screen(String title, String description, String slug) {
        if (!AntiXrayConfig.isPlatformScreeningEnabled()) return Verdict.CLEAN;
        // Keywords come straight from config; empty or all-punctuation entries are skipped further
        // down.
        return screen(title, description, slug, AntiXrayConfig.getKeywords());
    }

    /**
     * Same, with an explicit keyword list. The title/slug is checked first; the description is only
     * matched against longer keywords and is cleared by a benign marker anywhere in the combined text.
     */
    public static Verdict screen(String title, String description, String slug, List<String> keywords) {
        // Title and slug are joined with a space, but normalize removes it, so a keyword can match
        // across the join. For example, title "X" and slug "ray" give "xray".
        String haystack = normalize(nullSafe(title) + " " + nullSafe(slug));
        String withDesc = normalize(nullSafe(title) + " " + nullSafe(slug) + " " + nullSafe(description));
        // Benign marker in the title or slug → never flag.
        for (String benign : BENIGN_MARKERS) {
            // Markers are normalized on each comparison, so "anti-cheat" and "antix-ray" are
            // compared as "anticheat" and "antixray".
            if (haystack.contains(normalize(benign))) return Verdict.CLEAN;
        }
        // Pass 1 — title/slug, any non-empty keyword.
        for (String kw : keywords) {
            String needle = normalize(kw);
            // This skip is needed because an empty needle is contained in every string and would
            // flag everything.
            if (needle.isEmpty()) continue;
            if (haystack.contains(needle)) {
                // The evidence quotes the raw title even when the hit came from the slug.
                return new Verdict(true, kw, "platform title: \"" + nullSafe(title) + "\"");
            }
        }
        // Pass 2 — title, slug and description together.
        for (String kw : keywords) {
            String needle = normalize(kw);
            // For example, "x-ray" normalizes to "xray", only 4 characters, so it is skipped in
            // this pass.
            if (needle.length() < 5) continue;              // short keywords skipped to limit substring false positives
            if (withDesc.contains(needle)) {
                // This is reached only when the title and slug had no marker, so in practice it
                // clears on a marker found in the description.
                for (String benign : BENIGN_MARKERS) {      // a benign marker anywhere clears the match
                    if (withDesc.contains(normalize(benign))) return Verdict.CLEAN;
                }
                return new Verdict(true, kw, "platform description mentions \"" + kw + "\"");
            }
        }
        return Verdict.CLEAN;
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Normalization so deliberate evasion still matches: case-fold, then strip everything that is not
     * an ASCII letter or digit. This collapses spacing {@code "X ray"}, separators {@code "x-ray"},
     * underscores {@code "x_ray"} and dots {@code "x.ray"} onto the single run {@code "xray"}. The same
     * function is applied to both the keywords and the haystack, so the comparison is consistent.
     */
    private static String normalize(String raw) {
        if (raw == null) return "";
        // Non-ASCII letters are dropped as well; for example "é" disappears rather than folding to
        // "e".
        return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
