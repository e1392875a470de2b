/*
 * Converts a list of detections into capped point totals and a Level, which callers use to decide
 * whether a scan justifies automatic action. Each detection's points come from pointsFor and go
 * into one of three buckets: proof, analysis or weak. Each weak source has its own cap before the
 * weak total is capped again. levelFor then reads the action, strong and suspicious thresholds
 * from config, and only a result with proof points can reach PROVEN. The overloads that take an
 * xrayThreshold let a caller score against a chosen threshold instead of the live config value.
 */
package com.cysalin.clientaudit.detect;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.scan.PackAnalyzer;

import java.util.List;

/**
 * Turns a pile of individual detections into a single confidence verdict.
 *
 * Each detection is worth some number of points, weighted by how much trust is
 * placed in that class of evidence, and the capped total decides the level.
 *
 * <h2>Why the weakest signals are capped</h2>
 * KEYWORD, UNKNOWN_FILE, ALT, ACCOUNT_LINK and NOT_IN_MODPACK are circumstantial.
 * Each has its own small cap, and together they are capped at
 * {@link #WEAK_SIGNAL_CAP} (50), so they can raise the score but can never reach
 * {@link Level#PROVEN} without proof points.
 */
public final class EvidenceScore {

    private EvidenceScore() {}

    /** Most points the weak circumstantial signals may contribute between them. */
    public static final int WEAK_SIGNAL_CAP = 50;

    /**
     * Most points the analysis-derived signals (PLATFORM_SCREENING, MOD_BEHAVIOR,
     * STRUCTURAL_VARIANT, MINING, SLICE_MISMATCH) may contribute together.
     *
     * These are inference, and none of them is proof on its own; the cap keeps
     * several coincidentally-matching inferences from adding up without limit.
     */
    public static final int ANALYSIS_CAP = 60;

    /**
     * Most points the proof signals (BLACKLIST, PROJECT_BLACKLIST, XRAY_HEURISTIC)
     * may contribute together, so two reported at the same time do not read as
     * more guilty than one.
     */
    public static final int PROOF_CAP = 100;

    /** Theoretical ceiling; useful when describing the scale to an operator. */
    public static final int MAX_SCORE = PROOF_CAP + ANALYSIS_CAP + WEAK_SIGNAL_CAP;

    /**
     * Per-source caps for weak signals, applied in sumPoints before WEAK_SIGNAL_CAP. ALT_CAP
     * covers ALT and ACCOUNT_LINK together.
     */
    private static final int UNKNOWN_FILE_CAP = 20;
    private static final int ALT_CAP = 30;
    private static final int KEYWORD_CAP = 30;
    private static final int EXTRA_MOD_CAP = 30;

    /**
     * Coarse verdict an operator can act on without reading detection-level
     * detail. Ordered from least to most serious.
     */
    public enum Level {
        /** Below the suspicious threshold. */
        NOISE,
        /** At or above the suspicious threshold. */
        SUSPICIOUS,
        /** At or above the strong threshold. */
        STRONG,
        /** Proof-backed evidence at the action threshold; eligible for automatic action. */
        PROVEN
    }

    /** The result of scoring one scan. */
    public record Result(int total, int proofPoints, int analysisPoints, int weakPoints, Level level) {
        /** Whether this verdict justifies automatic, player-affecting action. */
        public boolean allowsAutomaticAction() {
            // Only PROVEN qualifies, and levelFor returns PROVEN only when proof points are above
            // zero.
            return level == Level.PROVEN;
        }
    }

    /** Points a single detection is worth, using the configured Xray threshold. */
    public static int pointsFor(Detection detection) {
        return pointsFor(detection, AntiXrayConfig.getXrayThreshold());
    }

    /**
     * As {@link #pointsFor(Detection)}, but measuring the Xray heuristic against a
     * caller-chosen threshold instead of reading the live config.
     */
    public static int pointsFor(Detection detection, int xrayThreshold) {
        // The switch has no default branch, so each Source constant needs a case here or the class
        // will not compile.
        return switch (detection.source()) {
            case BLACKLIST -> 100;            // exact known-bad file
            case PROJECT_BLACKLIST -> 100;    // file from a blacklisted project
            case XRAY_HEURISTIC -> xrayPoints(detection, xrayThreshold);
            case PLATFORM_SCREENING -> screeningPoints(detection);
            // HEARTBEAT is neither a proof nor an analysis source, so sumPoints puts it in the
            // default weak bucket, where only WEAK_SIGNAL_CAP limits it.
            case HEARTBEAT -> 50;
            case KEYWORD -> 10;               // easily spoofed - never decisive alone
            case UNKNOWN_FILE -> 5;           // can be private or brand new
            case ALT -> 15;

            // Weight comes from the behaviour rules.
            case MOD_BEHAVIOR -> BehaviorRules.weightOf(detection.file());
            // A file whose structure matches previously-flagged contraband despite
            // a different hash.
            case STRUCTURAL_VARIANT -> 55;
            case MINING -> 45;
            case SLICE_MISMATCH -> 40;
            case NOT_IN_MODPACK -> 15;
            case ACCOUNT_LINK -> 25;
        };
    }

    /**
     * Xray points scale with how far over the threshold the score is: 40 at or
     * below the threshold, 100 at the maximum of 9, linear in between.
     */
    private static int xrayPoints(Detection detection, int threshold) {
        // A detection without a file falls back to the minimum of 40 points.
        if (detection.file() == null) return 40;
        int score = detection.file().xrayScore();
        int max = PackAnalyzer.MAX_SCORE;
        if (score <= threshold) return 40;
        if (score >= max) return 100;
        int span = Math.max(1, max - threshold);
        // With a threshold of 5, a score of 7 gives span 4 and 40 + 2 * 60 / 4 = 70 points, and a
        // score of 8 gives 85. Integer division rounds down. Math.max keeps span at least 1 when
        // the threshold is 9 or more, although those thresholds already return earlier.
        return 40 + (score - threshold) * 60 / span;
    }

    private static int screeningPoints(Detection detection) {
        // A platform title is worth more than any other screening reason.
        String reason = detection.reason() == null ? "" : detection.reason();
        // This relies on the reason text DetectionEngine builds from the reputation entry's
        // suspicion reason.
        if (reason.startsWith("platform title")) return 60;
        return 30;
    }

    /** True for the signals strong enough to count as proof. */
    private static boolean isProof(Detection detection) {
        return switch (detection.source()) {
            case BLACKLIST, PROJECT_BLACKLIST, XRAY_HEURISTIC -> true;
            default -> false;
        };
    }

    /**
     * Signals derived from analysis of a file or of play. Capped as a group -
     * see {@link #ANALYSIS_CAP}.
     */
    private static boolean isAnalysis(Detection detection) {
        return switch (detection.source()) {
            case PLATFORM_SCREENING, MOD_BEHAVIOR, STRUCTURAL_VARIANT,
                 MINING, SLICE_MISMATCH -> true;
            default -> false;
        };
    }

    /** Scores a detection list against the configured thresholds. */
    public static Result evaluate(List<Detection> detections) {
        return evaluate(detections, AntiXrayConfig.getXrayThreshold());
    }

    /** As {@link #evaluate(List)}, with the Xray threshold passed in rather than read. */
    public static Result evaluate(List<Detection> detections, int xrayThreshold) {
        // The level uses the capped total, proof and weak points. Analysis points count toward
        // total but not toward the PROVEN test.
        Points points = sumPoints(detections, xrayThreshold);
        return new Result(points.total(), points.proof(), points.analysis(), points.weak(),
                levelFor(points.total(), points.proof(), points.weak()));
    }

    /** The capped components of a score and their capped total. */
    public record Points(int total, int proof, int analysis, int weak) {}

    /** Sums the capped component scores for the given Xray threshold. */
    public static Points sumPoints(List<Detection> detections, int xrayThreshold) {
        int proof = 0;
        int analysis = 0;
        int weakTotal = 0;
        int unknownFiles = 0, alt = 0, keyword = 0, mismatch = 0;

        // Each detection lands in exactly one bucket: proof first, then analysis, then the
        // per-source weak counters.
        for (Detection d : detections) {
            int pts = pointsFor(d, xrayThreshold);
            if (isProof(d)) {
                proof += pts;
                continue;
            }
            if (isAnalysis(d)) {
                analysis += pts;
                continue;
            }
            switch (d.source()) {
                case KEYWORD -> keyword += pts;
                case UNKNOWN_FILE -> unknownFiles += pts;
                case ALT, ACCOUNT_LINK -> alt += pts;
                case NOT_IN_MODPACK -> mismatch += pts;
                // Anything else has no per-source cap, only the overall one.
                default -> weakTotal += pts;
            }
        }

        // Each circumstantial source gets its own small cap, and the sum of those
        // is then capped again overall.
        unknownFiles = Math.min(unknownFiles, UNKNOWN_FILE_CAP);
        alt = Math.min(alt, ALT_CAP);
        keyword = Math.min(keyword, KEYWORD_CAP);
        mismatch = Math.min(mismatch, EXTRA_MOD_CAP);
        weakTotal += unknownFiles + alt + keyword + mismatch;
        weakTotal = Math.min(weakTotal, WEAK_SIGNAL_CAP);
        proof = Math.min(proof, PROOF_CAP);
        analysis = Math.min(analysis, ANALYSIS_CAP);

        return new Points(Math.min(proof + analysis + weakTotal, MAX_SCORE),
                proof, analysis, weakTotal);
    }

    private static Level levelFor(int total, int proofPoints, int weakPoints) {
        // Proof plus any weak support at or above the action threshold is the
        // definitive level; without proof points it is never reached.
        int actionAt = AntiXrayConfig.getActionThreshold();
        // Example: with an action threshold of 80, one XRAY_HEURISTIC at 40 points plus 40 weak
        // points reaches PROVEN. 100 analysis-capped-to-60 points plus 50 weak points never can,
        // because proof is zero.
        if (proofPoints + weakPoints >= actionAt && proofPoints > 0) {
            return Level.PROVEN;
        }
        if (total >= AntiXrayConfig.getStrongThreshold()) return Level.STRONG;
        if (total >= AntiXrayConfig.getSuspiciousThreshold()) return Level.SUSPICIOUS;
        return Level.NOISE;
    }

    /** Short human summary for commands and alerts. */
    public static String describe(Result r) {
        // Produces text such as "evidence 130/210 (100 proof + 30 analysis + 0 circumstantial) ->
        // PROVEN".
        return "evidence " + r.total() + "/" + MAX_SCORE + " (" + r.proofPoints() + " proof + "
                + r.analysisPoints() + " analysis + " + r.weakPoints() + " circumstantial) -> " + r.level();
    }
}
