/*
 * Checks that what a client sent has the shape an honest client produces, before any of it is
 * stored or compared. The hash checks are shared with the token registry and the slice consensus.
 * validate keeps the plausible entries of a scan and counts the rest rather than rejecting the
 * whole report, so one odd entry cannot hide every other file. Kept entries have their hex fields
 * lowercased, the form every store and lookup on the server uses.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.scan.PackAnalyzer;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

public final class PayloadValidator {

    private PayloadValidator() {}

    /** The x-ray score range a client can produce: -1 for no verdict, otherwise 0 up to the cap. */
    private static final int MIN_XRAY_SCORE = -1;
    private static final int MAX_XRAY_SCORE = PackAnalyzer.MAX_SCORE;

    /**
     * What validate kept, how many entries it dropped, and why the first one went (null when none
     * was dropped).
     */
    public record Result(List<FileFingerprint> entries, int dropped, String firstProblem) {
        public boolean anythingDropped() {
            return dropped > 0;
        }
    }

    /** Empty, or a SHA-256 in hex. Null is neither, so it is refused. */
    public static boolean isOptionalSha256(String s) {
        return isOptionalHash(s, 64);
    }

    private static boolean isOptionalHash(String s, int len) {
        return s != null && (s.isEmpty() || isHash(s, len));
    }

    /** Exactly len hex digits, in either case. Null gives false. */
    public static boolean isHash(String s, int len) {
        // ASCII only: Character.digit would also accept other scripts' digits.
        return s != null && s.length() == len && s.chars().allMatch(HexFormat::isHexDigit);
    }

    /** Keeps the plausible entries, in order; the list passed in is not changed. */
    public static Result validate(List<FileFingerprint> entries) {
        List<FileFingerprint> kept = new ArrayList<>(entries == null ? 0 : entries.size());
        int dropped = 0;
        String firstProblem = null;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                FileFingerprint f = entries.get(i);
                String problem = problemWith(f);
                if (problem == null) {
                    kept.add(lowercased(f));
                } else {
                    dropped++;
                    if (firstProblem == null) firstProblem = "entry " + i + ": " + problem;
                }
            }
        }
        return new Result(List.copyOf(kept), dropped, firstProblem);
    }

    /** Why the entry is implausible, or null when it is fine. */
    private static String problemWith(FileFingerprint f) {
        // The session cache copies the list with List.copyOf, which refuses null elements.
        if (f == null) return "null entry";
        if (!f.isMod() && !f.isPack()) return "unknown kind";
        // Names are printed and matched later, so none of them may be missing.
        if (f.fileName() == null || f.displayName() == null || f.id() == null) return "missing name";
        // Every real file or folder the client reports has a SHA-256; it is the identity the
        // blacklist, bans and alt matching work on.
        if (!isHash(f.sha256(), 64)) return "bad sha256";
        // Folder packs have no SHA-1, so it may be empty.
        if (!isOptionalHash(f.sha1(), 40)) return "bad sha1";
        if (f.xrayScore() < MIN_XRAY_SCORE || f.xrayScore() > MAX_XRAY_SCORE) return "x-ray score out of range";
        // Empty for packs and for mods whose structure was not analysed.
        if (!isOptionalHash(f.structuralId(), 16)) return "bad structural id";
        if (f.behaviorFlags() == null) return "missing behaviour flags";
        return null;
    }

    /**
     * The server stores and compares hashes in lowercase; an uppercase copy of a banned hash would
     * otherwise slip past the temp-ban check and lift the ban.
     */
    private static FileFingerprint lowercased(FileFingerprint f) {
        String sha256 = f.sha256().toLowerCase(Locale.ROOT);
        String sha1 = f.sha1().toLowerCase(Locale.ROOT);
        String structuralId = f.structuralId().toLowerCase(Locale.ROOT);
        // Honest clients already send lowercase, so the entry is usually kept as it is.
        if (sha256.equals(f.sha256()) && sha1.equals(f.sha1()) && structuralId.equals(f.structuralId())) {
            return f;
        }
        return new FileFingerprint(f.kind(), f.fileName(), f.displayName(), f.id(), f.sizeBytes(),
                sha256, sha1, f.cfFingerprint(), f.xrayScore(), f.active(), structuralId,
                f.behaviorFlags());
    }
}
