/*
 * Writes the per-player session log: one plain-text file per player in logs/X-Shield PlayerLogs/
 * under the game directory, named <player>_<uuid>.log. Each full scan appends a timestamped block
 * with the player, every scanned file (kind, name, SHA-256) and every logged line, which are the
 * detection labels (also those below actions.suspiciousAt, which are reported nowhere else) and
 * the [ALT] link lines. The append runs on WorkerPool, so the server thread never waits on disk.
 */
package com.cysalin.clientaudit.antixray.logging;

import com.cysalin.clientaudit.scan.FileFingerprint;
import com.cysalin.clientaudit.util.WorkerPool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

public final class AuditLogger {

    private AuditLogger() {}

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Held while appending, so two queued blocks for one player never interleave in the file. */
    private static final Object WRITE_LOCK = new Object();

    // Resolved on each use, so a game directory set after class load (tests, host) is honoured.
    static Path dir() { return FMLPaths.GAMEDIR.get().resolve("logs").resolve("X-Shield PlayerLogs"); }

    /** Appends one session block for a full scan, off the server thread. */
    public static void writeSessionAsync(UUID uuid, String playerName, List<FileFingerprint> entries,
                                         List<String> flagged) {
        // The block is built here, so the time is the report's and the lists are read before the
        // caller can change them.
        StringBuilder sb = new StringBuilder();
        sb.append("=== ").append(LocalDateTime.now().format(STAMP)).append(" | ").append(playerName)
                .append(" (").append(uuid).append(") | full scan, ").append(entries.size()).append(" files ===\n");
        for (FileFingerprint f : entries) {
            sb.append("  ").append(f.kind()).append(" | ").append(f.fileName())
                    .append(" | ").append(f.sha256()).append('\n');
        }
        sb.append(flagged.isEmpty() ? "Findings: none\n" : "Findings (" + flagged.size() + "):\n");
        for (String line : flagged) sb.append("  - ").append(line).append('\n');
        sb.append('\n');
        String block = sb.toString();
        // The name becomes part of a file name, so anything outside a Minecraft name's characters
        // is replaced; the uuid keeps the file unique per account.
        Path file = dir().resolve(playerName.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + uuid + ".log");

        WorkerPool.submit(() -> {
            synchronized (WRITE_LOCK) {
                try {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, block, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (Exception e) {
                    System.err.println("[X-SHIELD] Failed to write session log " + file + ": " + e.getMessage());
                }
            }
        });
    }
}
