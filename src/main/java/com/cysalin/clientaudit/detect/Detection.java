/*
 * Immutable record of one finding that combines a severity, the check that raised it, an optional
 * file and a reason. label builds a one-line display tag, taking the type from the file's kind and
 * falling back to one chosen from the source. points hands the whole record to EvidenceScore.
 */
package com.cysalin.clientaudit.detect;

import com.cysalin.clientaudit.scan.FileFingerprint;

/**
 * One suspicious finding: how bad it is, where it came from, the file it concerns
 * (may be null) and a human-readable reason.
 */
public record Detection(Severity severity, Source source, FileFingerprint file, String reason) {

    /** How bad it is. */
    public enum Severity { CRITICAL, WARNING, INFO }

    /** Where it came from. */
    public enum Source {
        BLACKLIST, PROJECT_BLACKLIST, PLATFORM_SCREENING,
        XRAY_HEURISTIC, KEYWORD, HEARTBEAT, ALT, UNKNOWN_FILE, MOD_BEHAVIOR,
        STRUCTURAL_VARIANT,
        MINING,
        SLICE_MISMATCH,
        NOT_IN_MODPACK,
        ACCOUNT_LINK
    }

    /**
     * A "[TYPE] name — reason" line. The type comes from the file's kind, or from the
     * source when the file gives none.
     */
    public String label() {
        // With no file the kind is "?", which falls through to the source-based tag, and the name
        // becomes "-". A mod file instead gives "[MOD] " followed by its description, a dash and
        // the reason.
        String kind = file == null ? "?" : file.kind();
        String type = switch (kind) {
            case "mod" -> "MOD";
            case "pack" -> "RESOURCEPACK";
            case "shader" -> "SHADERPACK";
            default -> fallbackLabel();
        };
        String name = file == null ? "-" : file.describe();
        return "[" + type + "] " + name + " — " + reason;
    }

    /** The tag when the file itself gives no kind — derived from the source. */
    private String fallbackLabel() {
        // ALT and ACCOUNT_LINK share the ALT tag. Sources without a case, such as BLACKLIST on a
        // file of unrecognised kind, show OTHER.
        return switch (source) {
            case HEARTBEAT -> "HEARTBEAT";
            case ALT -> "ALT";
            case UNKNOWN_FILE -> "SCAN";
            case MINING -> "MINING";
            case SLICE_MISMATCH -> "INTEGRITY";
            case NOT_IN_MODPACK -> "EXTRA";
            case ACCOUNT_LINK -> "ALT";
            default -> "OTHER";
        };
    }

    /** True for a critical finding. */
    public boolean isCritical() {
        return severity == Severity.CRITICAL;
    }

    /** The evidence points of this detection ({@link EvidenceScore}). */
    public int points() {
        // The score is delegated entirely, so it follows whatever EvidenceScore assigns to this
        // severity and source.
        return EvidenceScore.pointsFor(this);
    }
}
