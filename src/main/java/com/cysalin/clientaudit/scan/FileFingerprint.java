/*
 * Immutable record of one scanned mod, resource pack or shader pack. It pairs the item's name,
 * size and active state with its content hashes, an xray score, and the structural id and flag
 * string produced by ModAnalyzer. The ten-argument constructor fills the two structural fields
 * with empty strings. flags() and hasFlag() reparse the comma-joined behaviorFlags on every call,
 * so stored flags come back in the order they were joined.
 */
package com.cysalin.clientaudit.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity + byte-exact content fingerprint of a single scanned item — a mod
 * jar, a resourcepack, or a shader pack.
 *
 * <p>Besides filename and size it carries content hashes that are stable across
 * renames, so two entries can be matched as the same file even if one is called
 * "estetica.zip" and the other "new resourcepack.zip".</p>
 *
 * @param kind          {@link #KIND_MOD}, {@link #KIND_PACK} or {@link #KIND_SHADER}
 * @param fileName      on-disk file name
 * @param displayName   mod name / pack name as shown to the user
 * @param id            mod id (or pack display name for packs)
 * @param sizeBytes     file size
 * @param sha256        lowercase hex SHA-256 of the file bytes (primary identity)
 * @param sha1          lowercase hex SHA-1
 * @param cfFingerprint CurseForge fingerprint of the file content ({@code 0} when
 *                      it was not computed)
 * @param xrayScore     xray detector score ({@code -1} = no verdict)
 * @param active        mod is loaded in the current session / pack is selected
 * @param structuralId  16-hex structural fingerprint of a mod jar (see
 *                      {@link ModAnalyzer}); empty for non-mods or when not computed
 * @param behaviorFlags comma-separated sorted {@link ModAnalyzer} flag tokens
 *                      (e.g. "render.level,mixin") for mods; empty otherwise
 */
public record FileFingerprint(
        String kind,
        String fileName,
        String displayName,
        String id,
        long sizeBytes,
        String sha256,
        String sha1,
        long cfFingerprint,
        int xrayScore,
        boolean active,
        String structuralId,
        String behaviorFlags) {

    /**
     * Kind tokens that isPack and isMod compare with equals; a kind outside these three makes both
     * return false.
     */
    public static final String KIND_MOD = "mod";
    public static final String KIND_PACK = "pack";
    public static final String KIND_SHADER = "shader";

    /** Convenience constructor without structural analysis. */
    public FileFingerprint(String kind, String fileName, String displayName, String id,
                           long sizeBytes, String sha256, String sha1, long cfFingerprint,
                           int xrayScore, boolean active) {
        // Fills structuralId and behaviorFlags with empty strings, the same value used when
        // structural analysis was not computed.
        this(kind, fileName, displayName, id, sizeBytes, sha256, sha1, cfFingerprint, xrayScore,
                active, "", "");
    }

    /** True for the texture-pack kinds (pack + shader). */
    public boolean isPack() {
        // Calling equals on the constant rather than on kind means a null kind yields false
        // instead of throwing.
        return KIND_PACK.equals(kind) || KIND_SHADER.equals(kind);
    }

    /** True for mod jars. */
    public boolean isMod() {
        return KIND_MOD.equals(kind);
    }

    /** Behaviour flags parsed from {@link #behaviorFlags} (empty for non-mods). */
    public List<String> flags() {
        // A fresh list is built on every call, and blank tokens are dropped after trimming; for
        // example "mixin, ,render.level" yields [mixin, render.level].
        List<String> out = new ArrayList<>();
        if (behaviorFlags != null && !behaviorFlags.isEmpty()) {
            for (String t : behaviorFlags.split(",")) {
                String s = t.trim();
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }

    /** True when the mod carries the given behaviour flag. */
    public boolean hasFlag(String flag) {
        // This is an exact, case-sensitive match against whole trimmed tokens, so "render" does
        // not match "render.level".
        return flags().contains(flag);
    }

    /** One-line description with id, size and xray score. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(displayName);
        // The id is appended only when it differs from the display name, as in "Foo (id: foo)
        // [1024 B] [xray-score 3]".
        if (!displayName.equals(id)) sb.append(" (id: ").append(id).append(")");
        sb.append(" [").append(sizeBytes).append(" B]");
        // A negative score means no verdict, so its bracket is left out; a score of zero is still
        // printed.
        if (xrayScore >= 0) sb.append(" [xray-score ").append(xrayScore).append("]");
        return sb.toString();
    }
}
