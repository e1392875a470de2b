/*
 * Computes the CurseForge fingerprint of a file's bytes: a 32-bit MurmurHash2 with seed 1 taken
 * over the content with every tab (9), line feed (10), carriage return (13) and space (32) byte
 * left out, returned as an unsigned value. CurseForge identifies uploaded files by this number,
 * so a reported file can be matched to its project without a name.
 */
package com.cysalin.clientaudit.scan;

import org.apache.commons.codec.digest.MurmurHash2;

public final class CurseForgeFingerprint {

    private CurseForgeFingerprint() {}

    private static final int SEED = 1;

    /** The fingerprint, 0..2^32-1. Null or empty input hashes as no bytes. */
    public static long compute(byte[] bytes) {
        byte[] data = bytes == null ? new byte[0] : bytes;
        // Filled into a buffer of the full size and hashed up to the kept count, so one pass
        // suffices and the caller's array is left untouched.
        byte[] kept = new byte[data.length];
        int n = 0;
        for (byte b : data) {
            if (b == 9 || b == 10 || b == 13 || b == 32) continue;
            kept[n++] = b;
        }
        // The hash is defined over the unsigned 32-bit value, so the int is widened without its
        // sign and the result is never negative.
        return MurmurHash2.hash32(kept, n, SEED) & 0xFFFFFFFFL;
    }
}
