/*
 * Decides whether a mod file belongs to this server's modpack by comparing its hash against the
 * server's own mod set and the baseline gathered by AltDetector, with the two whitelists as
 * overrides. check gives UNDECIDABLE whenever it cannot judge fairly: strict mode is off, there is
 * no reference set yet, or the file is not a mod or has no hash. DetectionEngine reports only
 * EXTRA, as a warning. describe reports the same enabled and ready state in text for operators.
 */
package com.cysalin.clientaudit.detect;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.server.ModWhitelist;
import com.cysalin.clientaudit.server.ServerModSet;

/**
 * Answers whether a file belongs in this server's modpack, as far as we can tell.
 *
 * Only active in strict modpack mode, and only once there is something to compare
 * against; otherwise it stays silent rather than flag every mod.
 *
 * "Reference set" is the union of two sources:
 *
 *   1. {@link ServerModSet} — the mods the server itself knows about.
 *   2. {@link AltDetector} — the baseline gathered from players.
 */
public final class ModpackPolicy {

    private ModpackPolicy() {}

    /**
     * What to make of a file relative to this server's modpack. "Not in the
     * modpack" and "could not tell" are kept apart so the latter is never
     * reported as a finding.
     */
    public enum Verdict {
        /** In the reference set or whitelisted. */
        ALLOWED,
        /** The file is not part of the server's modpack - a real finding. */
        EXTRA,
        /** No verdict either way: the check is off, has no reference set, or cannot judge the file. */
        UNDECIDABLE
    }

    /** Whether the operator asked for modpack enforcement at all. */
    public static boolean enabled() {
        return AntiXrayConfig.isStrictModpackMode();
    }

    /** Whether there is anything to enforce against. */
    public static boolean ready() {
        // Either source is enough, so enforcement can begin before the player baseline is ready.
        return ServerModSet.isReady() || AltDetector.baselineReady();
    }

    /**
     * Returns EXTRA only when enforcement is on, there is a reference set, the
     * file is a mod with a hash, and it is neither in the reference set nor
     * whitelisted.
     */
    public static Verdict check(FileFingerprint file) {
        // These checks run before any lookup, so while enforcement is off or not yet ready, files
        // are never compared against the reference set.
        if (!enabled() || !ready()) return Verdict.UNDECIDABLE;
        if (file == null) return Verdict.UNDECIDABLE;
        // Only mods are compared against the modpack.
        if (!file.isMod()) return Verdict.UNDECIDABLE;
        String sha = file.sha256();
        // No hash means nothing was read, so there is no honest answer either way.
        if (sha == null || sha.isEmpty()) return Verdict.UNDECIDABLE;

        // The server mod set and the player baseline are checked by hash first, then the
        // whitelists by id.
        if (ServerModSet.contains(sha)) return Verdict.ALLOWED;
        if (AltDetector.isModpackFile(sha)) return Verdict.ALLOWED;
        // The operator may have explicitly accepted it.
        if (ModWhitelist.isWhitelisted(file.id())) return Verdict.ALLOWED;
        for (String entry : AntiXrayConfig.getWhitelist()) {
            if (entry.equalsIgnoreCase(file.id())) return Verdict.ALLOWED;
        }
        return Verdict.EXTRA;
    }

    /** Short description of the policy's current state. */
    public static String describe() {
        // Checked in the same order as check, so the text matches which condition makes it return
        // UNDECIDABLE.
        if (!enabled()) return "off";
        if (!ready()) return "waiting for a reference set";
        StringBuilder sb = new StringBuilder();
        sb.append(ServerModSet.size()).append(" server mods");
        if (AltDetector.baselineReady()) {
            sb.append(" + ").append(AltDetector.baselineSize()).append(" from the player baseline");
        } else {
            sb.append(" (player baseline not ready yet)");
        }
        return sb.toString();
    }
}
