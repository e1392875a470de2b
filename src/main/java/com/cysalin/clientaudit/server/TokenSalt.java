/*
 * Supplies a per-server hex salt for device tokens, cached in memory and kept in a text file under
 * the config directory. load reads the file on first use and accepts it only if it is 32 to 64
 * lowercase hex characters; otherwise it generates 24 random bytes, writes them out and caches
 * them. current returns the salt only while the client-token option is on, whereas shortForm and
 * rotate work whether or not it is on.
 */
package com.cysalin.clientaudit.server;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import net.neoforged.fml.loading.FMLPaths;

/**
 * A per-server salt for device tokens, so stored values cannot be correlated with those of any other
 * server. Rotation is an operator action: it makes every stored hash unrecognisable.
 */
public final class TokenSalt {

    /** 24 bytes -> 48 hex chars. */
    private static final int SALT_BYTES = 24;

    private TokenSalt() {}

    /**
     * Null until load or rotate fills it; setFileForTesting sets it back to null so the next load
     * reads the new file.
     */
    private static volatile String salt = null;
    private static Path overrideFile = null;

    /** Test hook. Points the store at a scratch file and drops the cached value. */
    public static synchronized void setFileForTesting(Path path) {
        overrideFile = path;
        salt = null;
    }

    private static Path file() {
        if (overrideFile != null) return overrideFile;
        return FMLPaths.CONFIGDIR.get().resolve("xshield").resolve("token_salt.txt");
    }

    /**
     * The salt to send to clients, or an empty string when the feature is off.
     */
    public static String current() {
        if (!AntiXrayConfig.isClientTokenEnabled()) return "";
        return load();
    }

    /**
     * Generate a fresh salt, retiring every stored value. Existing account links are not migrated.
     */
    public static synchronized String rotate() {
        // The cached value is replaced before the write, and write only logs on failure, so the
        // new salt is in use for the rest of the run in either case.
        salt = generate();
        write(salt);
        return salt;
    }

    /** Short form for commands that must not put the whole salt in chat by default. */
    public static String shortForm() {
        String s = load();
        // Shows the first 8 hex characters; load always returns at least 32, so the substring is
        // in range.
        return s.isEmpty() ? "(none)" : s.substring(0, 8) + "…";
    }

    private static synchronized String load() {
        if (salt != null) return salt;
        try {
            Path f = file();
            if (Files.exists(f)) {
                String read = Files.readString(f, StandardCharsets.UTF_8).trim();
                // Only accept a lowercase hex value of plausible length; anything else is replaced.
                boolean sane = read.length() >= 32 && read.length() <= 64 && read.chars().allMatch(TokenSalt::isHex);
                if (sane) {
                    salt = read;
                    return salt;
                }
            }
        } catch (Exception e) {
            System.err.println("[X-SHIELD] Could not read token salt: " + e.getMessage());
        }

        // Reached when the file is missing, rejected or could not be read.
        salt = generate();
        write(salt);
        return salt;
    }

    private static boolean isHex(int c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');
    }

    private static String generate() {
        byte[] bytes = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(SALT_BYTES * 2);
        for (byte b : bytes) {
            // Each byte becomes two hex digits, high nibble first. The 0xF mask removes the sign
            // extension of negative bytes, so byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static void write(String value) {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), value, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[X-SHIELD] Could not save token salt: " + e.getMessage());
        }
    }
}
