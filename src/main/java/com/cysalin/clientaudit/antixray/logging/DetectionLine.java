/*
 * Turns free-form detection lines into the identifiers staff would whitelist. whitelistTarget
 * strips a leading tag, the reason text, and size and score annotations from one line, and
 * remainingTargets applies it across a list, dropping blanks, duplicates and anything already
 * whitelisted while keeping first-seen order.
 */
package com.cysalin.clientaudit.antixray.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Parsing for detection lines.
 */
public final class DetectionLine {

    private static final String REASON_SEPARATOR = " — ";

    private DetectionLine() {}

    /**
     * The staff whitelist targets for a list of detection lines, skipping
     * evidence metadata, duplicates and targets already present in the
     * whitelist.
     */
    public static List<String> remainingTargets(List<String> detections, Collection<String> alreadyWhitelisted) {
        // A null whitelist counts as empty; a LinkedHashSet gives fast contains checks.
        Set<String> done = alreadyWhitelisted == null ? Set.of() : new LinkedHashSet<>(alreadyWhitelisted);
        Set<String> out = new LinkedHashSet<>();
        if (detections == null) return new ArrayList<>(out);
        for (String line : detections) {
            String target = whitelistTarget(line);
            if (target.isEmpty() || done.contains(target)) continue;
            out.add(target);
        }
        return new ArrayList<>(out);
    }

    /** The default whitelist target for one detection line, or "" for lines with no target. */
    public static String whitelistTarget(String line) {
        // Example: "[CONTENT] foo.jar [120 B] — bad" loses its tag to give "foo.jar [120 B] —
        // bad", is cut at the separator to "foo.jar [120 B]", and the size pattern then leaves
        // "foo.jar".
        if (line == null) return "";
        String s = line.trim();
        if (s.isEmpty()) return "";
        // Evidence metadata lines have no whitelist target.
        if (s.startsWith("evidence ")) return "";
        // Strip a leading [...] tag such as "[CONTENT] ".
        // Only a line that starts with '[' has a tag; a later bracket is a size or score note.
        int close = s.startsWith("[") ? s.indexOf(']') : -1;
        if (close >= 0) s = s.substring(close + 1).trim();
        // Cut at the reason separator.
        int sep = s.indexOf(REASON_SEPARATOR);
        if (sep >= 0) s = s.substring(0, sep).trim();
        // Prefer an explicit "(id: X)" reference when present.
        int idStart = s.indexOf("(id: ");
        // An id reference takes precedence over the rest of the text; "Some Mod (id: somemod)"
        // returns "somemod".
        if (idStart >= 0) {
            int idEnd = s.indexOf(')', idStart);
            if (idEnd > idStart) {
                return s.substring(idStart + "(id: ".length(), idEnd).trim();
            }
        }
        s = s.replaceAll("\\s*\\[\\d+ B\\]", "").replaceAll("\\s*\\[xray-score \\d+\\]", "").trim();
        // A bare "-" left after stripping counts as no target, the same as an empty result.
        if (s.equals("-") || s.isEmpty()) return "";
        return s;
    }
}
