/*
 * Derives a salted, machine-bound token for reports. A challenge stores the server salt through
 * onServerRequest. The trait string is collected once per process, and the token is the SHA-256
 * hex of salt + '|' + traits, cached until the salt changes. ClientPayloadHandler must call
 * onServerRequest before ClientScanner.buildReport reads requested() and current().
 */
package com.cysalin.clientaudit.client;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Machine-bound token sent in reports when the server asks for it by sending a salt.
 *
 * <p>The token is a one-way derivation over machine traits - the MAC addresses of
 * the non-virtual network adapters, CPU core count, total memory and CPU
 * architecture. The server-side salt is part of the hashed input, so different
 * salts yield different tokens.
 */
public final class ClientToken {

    /** Minimum length of a server-side salt. */
    public static final int MIN_SALT_LENGTH = 16;

    private ClientToken() {
    }

    /**
     * null together with rawTraitsComputed false means not yet computed. Once the flag is set, the
     * result is reused for the rest of the process, even when it is empty.
     */
    private static volatile String rawTraits = null;
    private static volatile boolean rawTraitsComputed = false;
    private static volatile String serverSalt = "";
    /**
     * Empty means no token has been computed for the current salt.
     */
    private static volatile String cachedToken = "";

    /** Adapter-name markers considered virtual -> ignored. */
    private static final String[] VIRTUAL_MARKERS = {
            "virtual", "vmware", "vbox", "hyper-v", "docker", "loopback",
            "tap", "tun", "bluetooth", "wsl", "zerotier", "hamachi", "npcap"
    };

    /**
     * Stores the salt delivered by a server challenge; a missing or too short salt
     * means no token is requested.
     */
    public static synchronized void onServerRequest(final String salt) {
        // A salt under 16 characters is normalised to "", which means no token is requested.
        final String s = (salt == null || salt.length() < MIN_SALT_LENGTH) ? "" : salt;
        // A repeated salt keeps the cached token. Any different salt, including "", drops it.
        if (!s.equals(serverSalt)) {
            serverSalt = s;
            cachedToken = "";
        }
    }

    public static synchronized void onLogout() {
        serverSalt = "";
        cachedToken = "";
    }

    /**
     * Token for the current server derived from the stored salt; empty when it was
     * not requested or no usable trait could be obtained. Cached per salt; synchronized with the
     * salt changes, so a token for an old salt is never cached after them.
     */
    public static synchronized String current() {
        final String salt = serverSalt;
        if (salt.isEmpty()) {
            return "";
        }
        final String cached = cachedToken;
        if (!cached.isEmpty()) {
            return cached;
        }
        // An empty result is stored as "" and recomputed on the next call. That is cheap because
        // traits() caches the trait string.
        final String value = forServer(salt);
        cachedToken = value;
        return value;
    }

    /** Was a token requested by the last challenge? */
    public static boolean requested() {
        return !serverSalt.isEmpty();
    }

    /**
     * {@code SHA-256(salt + '|' + rawTraits)} as 64-char hex; empty when the salt is
     * invalid or no usable adapter trait was found.
     */
    public static String forServer(final String salt) {
        // This check is repeated here because the method is public and may be called with any
        // salt.
        if (salt == null || salt.length() < MIN_SALT_LENGTH) {
            return "";
        }
        final String raw = traits();
        if (raw.isEmpty()) {
            return "";
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            // For example, the input is "<salt>|net=0a1b2c3d4e5f|cpu=8|mem=16|arch=amd64", with
            // sorted adapter entries first, then cpu, mem and arch.
            final byte[] digest = md.digest((salt + '|' + raw).getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(64);
            for (final byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (final Throwable t) {
            return "";
        }
    }

    /** Human-readable list of the traits the token is derived from. */
    public static List<String> describeSources() {
        // These descriptions are fixed text and are not derived from the values traits() collects.
        return List.of(
                "addresses of physical network adapters",
                "number of CPU cores",
                "total system memory, rounded to whole GiB",
                "CPU architecture"
        );
    }

    /**
     * Reset the cached trait string, the salt and the token. Intended for tests.
     */
    public static synchronized void resetForTesting() {
        rawTraits = null;
        rawTraitsComputed = false;
        serverSalt = "";
        cachedToken = "";
    }

    /**
     * The hashed input: traits joined by {@code '|'}, computed once and cached.
     * The memory part is rounded to whole GiB. Returns an empty string if no
     * adapter address was found, so no token is built from the other traits alone.
     */
    private static synchronized String traits() {
        // Being synchronized means concurrent first callers compute the traits only once.
        if (rawTraitsComputed) {
            return rawTraits == null ? "" : rawTraits;
        }
        // The flag is set before collecting, so an exception still leaves traits marked as
        // computed, with an empty result.
        rawTraitsComputed = true;
        try {
            final List<String> parts = new ArrayList<>();
            parts.addAll(adapterAddresses());
            parts.add("cpu=" + Runtime.getRuntime().availableProcessors());
            parts.add("mem=" + totalMemoryGiB());
            parts.add("arch=" + System.getProperty("os.arch", "?"));
            // Without a MAC address the token stays empty.
            final boolean anyAdapter = parts.stream().anyMatch(p -> p.startsWith("net="));
            rawTraits = anyAdapter ? String.join("|", parts) : "";
        } catch (final Throwable t) {
            rawTraits = "";
        }
        return rawTraits;
    }

    /**
     * MAC addresses of the up, non-loopback, non-virtual network adapters, as
     * {@code net=<hex>} entries, sorted.
     */
    private static List<String> adapterAddresses() {
        final List<String> out = new ArrayList<>();
        try {
            final Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics != null && nics.hasMoreElements()) {
                final NetworkInterface nic = nics.nextElement();
                // Loopback, virtual sub-interfaces and adapters that are down are excluded before
                // the name check.
                if (nic.isLoopback() || nic.isVirtual() || !nic.isUp()) {
                    continue;
                }
                if (looksVirtual(nic)) {
                    continue;
                }
                final byte[] address = nic.getHardwareAddress();
                if (address == null || address.length == 0) {
                    continue;
                }
                final StringBuilder sb = new StringBuilder("net=");
                for (final byte b : address) {
                    // "%02x" on a Byte prints it unsigned with two digits: -1 becomes "ff" and 5
                    // becomes "05".
                    sb.append(String.format("%02x", b));
                }
                out.add(sb.toString());
            }
        } catch (final Throwable t) {
            // adapters not available - return what was collected so far.
        }
        // Sorting keeps the token independent of the order in which the OS enumerates adapters.
        Collections.sort(out);
        return out;
    }

    private static boolean looksVirtual(final NetworkInterface nic) {
        // The display name and short name are joined and lower-cased, and any marker substring
        // excludes the adapter. A name such as "tun0" matches "tun".
        final String name = ((nic.getDisplayName() == null ? "" : nic.getDisplayName())
                + ' ' + nic.getName()).toLowerCase();
        for (final String marker : VIRTUAL_MARKERS) {
            if (name.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /** Total system memory in whole GiB, 0 if the platform does not expose it. */
    private static long totalMemoryGiB() {
        try {
            final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            if (!(bean instanceof com.sun.management.OperatingSystemMXBean os)) {
                return 0L;
            }
            // Integer division truncates: 17179869184 bytes give 16, and anything just below that
            // gives 15.
            return os.getTotalMemorySize() / (1024L * 1024L * 1024L);
        } catch (final Throwable t) {
            return 0L;
        }
    }
}
