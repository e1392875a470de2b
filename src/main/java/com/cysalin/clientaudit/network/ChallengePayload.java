/*
 * Describes a server challenge that asks the client to prove what is loaded, as a custom network
 * payload. The factories fix the challenge type and clamp the time budget to 500–60000 ms.
 * fileSlice also clamps the slice length to 1–65536. A token salt is attached afterwards with
 * withTokenSalt, and a non-empty salt is what asks the client for its token. The codec writes and
 * reads the fields in one order and re-clamps offset, length and budget on both sides.
 */
package com.cysalin.clientaudit.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A challenge asking the client to prove something is currently loaded.
 * Carries a nonce, an optional target file slice, a time budget and an
 * optional token salt (empty = no client token requested).
 */
public record ChallengePayload(
        long nonce,
        int challengeType,
        String targetSha256,
        int offset,
        int length,
        int budgetMs,
        String tokenSalt
) implements CustomPacketPayload {

    /**
     * Challenge type codes; describe() names them and requiresFreshScan() groups the first two.
     */
    public static final int TYPE_FRESH_SCAN = 0;
    public static final int TYPE_PACK_RESCAN = 1;
    public static final int TYPE_FILE_SLICE = 2;
    public static final int TYPE_FULL_REPORT = 3;

    /**
     * Limits applied by the factories and by both directions of the codec.
     */
    public static final int MAX_SLICE_LENGTH = 65_536;
    public static final int MAX_BUDGET_MS = 60_000;
    public static final int MAX_SALT_LENGTH = 64;

    /**
     * Non-slice challenges carry an empty target hash, zero offset and zero length, and no salt
     * until withTokenSalt is called.
     */
    public static ChallengePayload freshScan(long nonce, int budgetMs) {
        return new ChallengePayload(nonce, TYPE_FRESH_SCAN, "", 0, 0, clampBudget(budgetMs), "");
    }

    public static ChallengePayload packRescan(long nonce, int budgetMs) {
        return new ChallengePayload(nonce, TYPE_PACK_RESCAN, "", 0, 0, clampBudget(budgetMs), "");
    }

    public static ChallengePayload fullReport(long nonce, int budgetMs) {
        return new ChallengePayload(nonce, TYPE_FULL_REPORT, "", 0, 0, clampBudget(budgetMs), "");
    }

    public static ChallengePayload fileSlice(long nonce, String sha256, int offset, int length, int budgetMs) {
        // Length 0 becomes 1 and 100000 becomes 65536; the offset is not clamped here, but
        // encoding writes negatives as 0.
        return new ChallengePayload(nonce, TYPE_FILE_SLICE, sha256, offset,
                Math.min(Math.max(length, 1), MAX_SLICE_LENGTH), clampBudget(budgetMs), "");
    }

    /** Returns a copy of this challenge carrying the given token salt, truncated to the maximum length. */
    public ChallengePayload withTokenSalt(String salt) {
        // A null salt becomes empty, meaning no token is requested; an 80-character salt keeps its
        // first 64.
        String safe = salt == null ? "" : salt;
        if (safe.length() > MAX_SALT_LENGTH) safe = safe.substring(0, MAX_SALT_LENGTH);
        // Every other field is copied unchanged into the new record.
        return new ChallengePayload(nonce, challengeType, targetSha256, offset, length, budgetMs, safe);
    }

    /** True when this challenge carries a salt, asking the client for its client token. */
    public boolean asksForClientToken() {
        return tokenSalt != null && !tokenSalt.isEmpty();
    }

    private static int clampBudget(int ms) {
        // For example, 100 becomes 500 and 90000 becomes 60000.
        return Math.min(Math.max(ms, 500), MAX_BUDGET_MS);
    }

    public String describe() {
        return switch (challengeType) {
            case TYPE_FRESH_SCAN -> "fresh-scan";
            case TYPE_PACK_RESCAN -> "pack-rescan";
            case TYPE_FILE_SLICE -> "file-slice";
            case TYPE_FULL_REPORT -> "full-report";
            // Unknown codes still get a label, for example 7 gives "type-7".
            default -> "type-" + challengeType;
        };
    }

    /** True for fresh-scan and pack-rescan challenges. */
    public boolean requiresFreshScan() {
        return challengeType == TYPE_FRESH_SCAN || challengeType == TYPE_PACK_RESCAN;
    }

    public static final CustomPacketPayload.Type<ChallengePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("clientaudit", "challenge"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChallengePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ChallengePayload decode(RegistryFriendlyByteBuf buf) {
                    long nonce = buf.readLong();
                    int kind = buf.readVarInt();
                    String sha = buf.readUtf(64);
                    int offset = buf.readVarInt();
                    int length = buf.readVarInt();
                    int budget = buf.readVarInt();
                    // The read limit matches the write limit, so any salt the encoder sends
                    // decodes.
                    String salt = buf.readUtf(MAX_SALT_LENGTH);
                    // Decoding clamps the budget only to 0..60000, so received budgets below the
                    // factories' 500 ms floor pass through as sent.
                    return new ChallengePayload(nonce, kind, sha, Math.max(0, offset),
                            Math.min(Math.max(0, length), MAX_SLICE_LENGTH),
                            Math.min(Math.max(0, budget), MAX_BUDGET_MS), salt);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ChallengePayload v) {
                    buf.writeLong(v.nonce());
                    // The type code is written as-is; describe() still labels values outside the
                    // four known types.
                    buf.writeVarInt(v.challengeType());
                    buf.writeUtf(v.targetSha256() == null ? "" : v.targetSha256(), 64);
                    buf.writeVarInt(Math.max(0, v.offset()));
                    buf.writeVarInt(Math.min(Math.max(0, v.length()), MAX_SLICE_LENGTH));
                    buf.writeVarInt(Math.min(Math.max(0, v.budgetMs()), MAX_BUDGET_MS));
                    buf.writeUtf(v.tokenSalt() == null ? "" : v.tokenSalt(), MAX_SALT_LENGTH);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
