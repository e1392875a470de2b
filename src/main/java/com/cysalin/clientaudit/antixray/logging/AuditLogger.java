/*
 * Placeholder until issue 5 fills it. It will write each player's scan and findings to a session
 * log off the server thread; for now it writes nothing.
 */
package com.cysalin.clientaudit.antixray.logging;

import com.cysalin.clientaudit.scan.FileFingerprint;

import java.util.List;
import java.util.UUID;

public final class AuditLogger {

    private AuditLogger() {}

    public static void writeSessionAsync(UUID uuid, String playerName, List<FileFingerprint> entries,
                                         List<String> flagged) {}
}
