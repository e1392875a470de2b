/*
 * A client tick handler polls the resource-pack and shaderpack directories every CHECK_INTERVAL
 * ticks while the player is connected. Each poll builds a set of file entries plus selected pack
 * IDs and compares it with lastState. After a change is detected, the handler counts
 * DEBOUNCE_TICKS ticks, then starts a packs-only rescan on a virtual thread, and that thread
 * queues the report on the client thread. The counters and lastState are only touched from the
 * tick handler and reset(). Only rescanRunning is shared with the rescan thread. Until reset()
 * sets a baseline, lastState starts empty, so any existing pack counts as a change at the first
 * check.
 */
package com.cysalin.clientaudit.client;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Watches for changes in the contents of the resource-pack and shaderpack directories while the player is on a server.
 *
 * <h3>Operation</h3>
 * <ol>
 *   <li>Every 100 ticks (5 s at 20 TPS): capture the directory state plus
 *       the selected pack IDs and compare with the last state.</li>
 *   <li>On change: start a debounce of {@link #DEBOUNCE_TICKS} ticks.</li>
 *   <li>After the debounce: run a packs-only rescan on a virtual thread and send
 *       the report from the client thread.</li>
 * </ol>
 */
public class PackWatcher {

    /** Tick interval - 100 ticks = 5 seconds. */
    private static final int CHECK_INTERVAL = 100;

    /** Debounce: 2 seconds = 40 ticks after the last change. */
    private static final int DEBOUNCE_TICKS = 40;

    /**
     * How long the rescan waits for a scan already in progress, in milliseconds. If
     * the lock is not obtained, the report is built from the existing snapshot.
     */
    private static final long RESCAN_TIMEOUT = 15_000L;

    /**
     * Counts ticks up to CHECK_INTERVAL. It does not advance while debouncing.
     */
    private static int tickCounter = 0;
    /**
     * -1 means idle. Any other value is the number of ticks since the change was detected.
     */
    private static int debounceCounter = -1;
    private static Set<String> lastState = new HashSet<>();

    /** Guard: only allow one active rescan at a time. */
    private static volatile boolean rescanRunning = false;

    /**
     * Tick handler. Runs only when the local player is on a server connection.
     */
    public static void onClientTick(final ClientTickEvent.Post event) {
        if (!AntiXrayConfig.isEnabled()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // When not in game, both counters pause instead of resetting.
        if (mc == null || mc.getConnection() == null || mc.player == null) {
            return;
        }

        // While debouncing, the directories are not rechecked and the counter is not restarted.
        // For example, a change detected at a check triggers the rescan 40 ticks later, and the
        // next check comes 100 ticks after that.
        if (debounceCounter >= 0) {
            debounceCounter++;
            if (debounceCounter >= DEBOUNCE_TICKS) {
                debounceCounter = -1;
                // If a rescan is still running, this call does nothing. lastState already holds
                // the new state.
                triggerRescan();
            }
            return;
        }

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL) {
            return;
        }
        tickCounter = 0;

        final Set<String> current = snapshot(mc);
        if (current.equals(lastState)) {
            return;
        }
        // The baseline is updated at detection time, so the same state does not start a second
        // debounce.
        lastState = current;
        debounceCounter = 0;
    }

    /**
     * Runs a packs-only rescan on a virtual thread, then sends the report on the
     * client thread.
     */
    private static void triggerRescan() {
        // The flag is tested and set on the client thread, and cleared by the rescan thread in its
        // finally block.
        if (rescanRunning) {
            return;
        }
        rescanRunning = true;

        Thread.ofVirtual().name("xshield-packwatch").start(() -> {
            try {
                // The result is ignored. If the lock is not obtained within 15 s, the report is
                // built from the existing snapshot.
                ClientScanner.refreshAndWait(true, RESCAN_TIMEOUT);

                final Minecraft mc = Minecraft.getInstance();
                if (mc == null) {
                    return;
                }
                // If we got disconnected in the meantime, drop the report.
                mc.execute(() -> {
                    if (mc.getConnection() == null) {
                        return;
                    }
                    try {
                        // Nonce 0 marks an unsolicited report. buildReport sends it hash-only if
                        // the snapshot matches the last one sent in full.
                        PacketDistributor.sendToServer(ClientScanner.buildReport(0L));
                    } catch (final Throwable ignored) {
                        // Sending failed; the next detected change sends a new report.
                    }
                });
            } catch (final Throwable t) {
                System.err.println("[X-SHIELD] Pack rescan failed: " + t);
            } finally {
                // The flag is cleared once the send is queued, not once it has run.
                rescanRunning = false;
            }
        });
    }

    /** Reset the counters and take the current state as the new baseline. */
    public static void reset() {
        tickCounter = 0;
        debounceCounter = -1;
        final Minecraft mc = Minecraft.getInstance();
        // Without a client instance, the baseline is an empty set.
        lastState = mc != null ? snapshot(mc) : new HashSet<>();
    }

    /**
     * Capture the current state: each file in the resourcepack and shaderpack directories
     * (with size + last-modified mtime) plus the IDs returned by
     * {@code PackRepository#getSelectedIds()}.
     */
    private static Set<String> snapshot(final Minecraft mc) {
        final Set<String> result = new HashSet<>();
        // File entries and selected IDs share one set, so selecting or deselecting a pack also
        // counts as a change.
        collect(result, mc.getResourcePackDirectory());
        if (AntiXrayConfig.scanShaderpacks()) {
            collect(result, FMLPaths.GAMEDIR.get().resolve("shaderpacks"));
        }
        try {
            result.addAll(mc.getResourcePackRepository().getSelectedIds());
        } catch (final Throwable ignored) {
            // PackRepository may not be available yet.
        }
        return result;
    }

    private static void collect(final Set<String> into, final Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.forEach(p -> {
                try {
                    final String name = p.getFileName().toString();
                    final boolean isZip = Files.isRegularFile(p) && name.toLowerCase().endsWith(".zip");
                    final boolean isDir = Files.isDirectory(p);
                    if (!isZip && !isDir) {
                        return;
                    }
                    if (isZip) {
                        // For example, "a.zip|2048|<mtime in ms>". Replacing the file or touching
                        // it changes the entry.
                        into.add(name + "|" + Files.size(p) + "|" + Files.getLastModifiedTime(p).toMillis());
                    } else {
                        // Unpacked packs carry no single size/mtime - summarise the
                        // folder by its newest-entry mtime so edits inside it trip the
                        // watcher.
                        into.add(name + "|dir|" + newestMTime(p));
                    }
                } catch (final IOException ignored) {
                    // File might be mid-write or temporarily locked; skip it.
                }
            });
        } catch (final IOException e) {
            System.err.println("[X-SHIELD] Failed to scan " + dir + ": " + e.getMessage());
        }
    }

    /**
     * Approximate "freshness" of a directory tree: the newest last-modified time among
     * its regular files (walk depth 4). Used to detect edits in unpacked
     * packs/shaders where there is no archive size or mtime to compare. Best-effort -
     * an unreadable entry counts as 0.
     */
    private static long newestMTime(final Path dir) {
        // Only files up to four levels below the folder are considered. Edits deeper down do not
        // change the value.
        try (Stream<Path> walk = Files.walk(dir, 4)) {
            return walk
                    .filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (final IOException ignored) {
                            return 0L;
                        }
                    })
                    .max()
                    .orElse(0L);
        } catch (final IOException e) {
            return 0L;
        }
    }

    /** Copy of the last captured state: file entries plus selected pack IDs. */
    public static List<String> getAvailablePackIds() {
        // Despite the name, the copy holds the file entries as well as the selected pack IDs.
        return new ArrayList<>(lastState);
    }
}
