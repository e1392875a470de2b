/*
 * Carries a client scan report of loaded files as a custom network payload. report() builds a full
 * payload with entries and an empty slice digest. unchanged() builds a non-full payload with a
 * digest and no entries. Both set the token state to present only for a non-empty token.
 * STREAM_CODEC writes the header fields, then an entry count, then each entry through ENTRY_CODEC,
 * and decode reads them back in the same order. The encoder clamps and truncates every field so
 * that anything it writes stays within the limits the decoder enforces.
 */
package com.cysalin.clientaudit.network;

import com.cysalin.clientaudit.scan.FileFingerprint;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A report of what's loaded. Carries a nonce, a scan generation counter,
 * and — for unchanged responses — the digest of the slice it's based on.
 *
 * {@code tokenState} is tri-state: present / requested-but-unavailable /
 * not-requested.
 */
public record AuditPayload(
        long nonce,
        long scanGeneration,
        String snapshotId,
        String sliceDigest,
        String clientToken,
        int tokenState,
        boolean full,
        List<FileFingerprint> entries
) implements CustomPacketPayload {

    /**
     * Upper bound on entries: the decoder rejects a larger declared count, and the encoder drops
     * entries past this index.
     */
    public static final int MAX_ENTRIES = 16384;
    /**
     * Read and write limit for file names, display names and ids.
     */
    private static final int MAX_STR = 256;
    /**
     * Read and write limit for the two hash strings; 64 characters holds a hex SHA-256 digest.
     */
    private static final int MAX_HASH = 64;
    /** Maximum length of the behaviour-flag string of a {@link FileFingerprint}. */
    private static final int MAX_FLAGS = 256;

    /**
     * Codes for tokenState; TOKEN_MAX_STATE is the upper bound used when clamping on encode and
     * validating on decode.
     */
    public static final int TOKEN_OFF = 0;
    public static final int TOKEN_PRESENT = 1;
    public static final int TOKEN_UNAVAILABLE = 2;
    private static final int TOKEN_MAX_STATE = 2;

    /**
     * Every value other than 1 and 2, including negative or unknown codes, reads as "not
     * requested".
     */
    public static String describeTokenState(int state) {
        return switch (state) {
            case TOKEN_PRESENT -> "present";
            case TOKEN_UNAVAILABLE -> "requested, nothing readable on this system";
            default -> "not requested";
        };
    }

    /**
     * Token state is derived only from whether the token is non-null and non-empty, so this
     * factory never yields TOKEN_UNAVAILABLE; that state must come through the constructor.
     */
    public static AuditPayload report(long nonce, long generation, String snapshotId,
                                      String clientToken, List<FileFingerprint> entries) {
        return new AuditPayload(nonce, generation, snapshotId, "", clientToken,
                clientToken != null && !clientToken.isEmpty() ? TOKEN_PRESENT : TOKEN_OFF,
                true, entries);
    }

    /**
     * A non-full payload with an empty entry list; the slice digest carries what the response is
     * based on.
     */
    public static AuditPayload unchanged(long nonce, long generation, String snapshotId,
                                         String sliceDigest, String clientToken) {
        return new AuditPayload(nonce, generation, snapshotId, sliceDigest, clientToken,
                clientToken != null && !clientToken.isEmpty() ? TOKEN_PRESENT : TOKEN_OFF,
                false, List.of());
    }

    public static final Type<AuditPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("clientaudit", "audit_report"));

    /**
     * Field order here must stay identical in decode and encode: kind, file name, display name,
     * id, size, sha256, sha1, cfFingerprint, xrayScore, active, structuralId, behaviour flags.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, FileFingerprint> ENTRY_CODEC =
            new StreamCodec<>() {
                @Override
                public FileFingerprint decode(RegistryFriendlyByteBuf buf) {
                    return new FileFingerprint(
                            buf.readUtf(32), buf.readUtf(MAX_STR), buf.readUtf(MAX_STR),
                            buf.readUtf(MAX_STR), buf.readLong(),
                            buf.readUtf(MAX_HASH), buf.readUtf(MAX_HASH),
                            buf.readLong(), buf.readVarInt(), buf.readBoolean(),
                            buf.readUtf(32), buf.readUtf(MAX_FLAGS));
                }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, FileFingerprint v) {
                    // Each string is trimmed to the same limit the decoder reads with, because
                    // writeUtf fails on strings over its maximum; null fields are sent as empty
                    // strings.
                    buf.writeUtf(trim(v.kind(), 32), 32);
                    buf.writeUtf(trim(v.fileName(), MAX_STR), MAX_STR);
                    buf.writeUtf(trim(v.displayName(), MAX_STR), MAX_STR);
                    buf.writeUtf(trim(v.id(), MAX_STR), MAX_STR);
                    buf.writeLong(v.sizeBytes());
                    buf.writeUtf(trim(v.sha256(), MAX_HASH), MAX_HASH);
                    buf.writeUtf(trim(v.sha1(), MAX_HASH), MAX_HASH);
                    buf.writeLong(v.cfFingerprint());
                    buf.writeVarInt(v.xrayScore());
                    buf.writeBoolean(v.active());
                    buf.writeUtf(trim(v.structuralId(), 32), 32);
                    buf.writeUtf(trim(v.behaviorFlags(), MAX_FLAGS), MAX_FLAGS);
                }
                private String trim(String s, int max) {
                    if (s == null) return "";
                    // Truncation counts chars, so a 300-character name is sent as its first 256.
                    return s.length() <= max ? s : s.substring(0, max);
                }
            };

    public static final StreamCodec<RegistryFriendlyByteBuf, AuditPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AuditPayload decode(RegistryFriendlyByteBuf buf) {
                    long nonce = buf.readLong();
                    // The generation is a var-long; the encoder writes negatives as 0, so decoded
                    // generations are never negative.
                    long gen = buf.readVarLong();
                    String snapshot = buf.readUtf(64);
                    String digest = buf.readUtf(64);
                    String token = buf.readUtf(64);
                    int tokenState = buf.readVarInt();
                    boolean full = buf.readBoolean();
                    // An out-of-range state, such as 5, falls back to TOKEN_OFF instead of
                    // rejecting the packet.
                    if (tokenState < 0 || tokenState > TOKEN_MAX_STATE) tokenState = TOKEN_OFF;
                    int count = buf.readVarInt();
                    // A negative or oversized count rejects the whole payload before any entry is
                    // read.
                    if (count < 0 || count > MAX_ENTRIES)
                        throw new DecoderException(
                                "[X-SHIELD] audit payload declares " + count + " entries");
                    // Capacity is capped at 256 so a large declared count does not preallocate
                    // before its entries are actually read.
                    List<FileFingerprint> entries = new ArrayList<>(Math.min(count, 256));
                    for (int i = 0; i < count; i++) entries.add(ENTRY_CODEC.decode(buf));
                    return new AuditPayload(nonce, gen, snapshot, digest, token,
                            tokenState, full, entries);
                }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, AuditPayload v) {
                    buf.writeLong(v.nonce());
                    buf.writeVarLong(Math.max(0L, v.scanGeneration()));
                    buf.writeUtf(v.snapshotId() == null ? "" : v.snapshotId(), 64);
                    buf.writeUtf(v.sliceDigest() == null ? "" : v.sliceDigest(), 64);
                    buf.writeUtf(v.clientToken() == null ? "" : v.clientToken(), 64);
                    // Clamped to 0..2, for example -1 becomes 0 and 7 becomes 2.
                    buf.writeVarInt(Math.min(Math.max(0, v.tokenState()), TOKEN_MAX_STATE));
                    buf.writeBoolean(v.full());
                    List<FileFingerprint> entries = v.entries();
                    // Writing at most MAX_ENTRIES keeps the count within what the decoder accepts.
                    int count = Math.min(entries.size(), MAX_ENTRIES);
                    buf.writeVarInt(count);
                    for (int i = 0; i < count; i++) ENTRY_CODEC.encode(buf, entries.get(i));
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
