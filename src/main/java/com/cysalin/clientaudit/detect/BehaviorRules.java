/*
 * Turns the flag strings a scan attached to a mod file into a weight plus human-readable reasons.
 * Capability clusters are summed first. Whether that raw sum reaches SERIOUS_CAPABILITY decides if
 * size, content, metadata, core-mod and brand signals may add anything, and the capability part is
 * then capped at CAPABILITY_CAP. Name, wording and self-reference evidence add weight regardless
 * of capability, and the total is capped at MAX_WEIGHT. weightOf is a shortcut that keeps only the
 * number.
 */
package com.cysalin.clientaudit.detect;

import com.cysalin.clientaudit.scan.FileFingerprint;

import java.util.ArrayList;
import java.util.List;

/**
 * Capability- and artifact-based verdict on an UNKNOWN mod jar.
 *
 * <p>Reasons about the scan flags of a mod regardless of its identity:</p>
 *
 * <ul>
 *   <li><b>What it reaches</b> — rendering, light, camera, networking, input, movement hooks.</li>
 *   <li><b>Size vs reach</b> — a tiny jar with no content and no metadata that still
 *       reaches deep into the client.</li>
 *   <li><b>Cheat vocabulary</b> — class names read like a feature list.</li>
 *   <li><b>Anti-forensics</b> — touches our own classes, or reads the brand string.</li>
 * </ul>
 */
public final class BehaviorRules {

    /** Maximum weight these rules can give. */
    public static final int MAX_WEIGHT = 60;
    /** Cap for the capability part of the weight. */
    public static final int CAPABILITY_CAP = 30;
    /** Weight at which an assessment is worth reporting. */
    public static final int REPORT_THRESHOLD = 45;
    /** Capability needed before header / artifact boosts apply. */
    private static final int SERIOUS_CAPABILITY = 20;

    private BehaviorRules() {
    }

    /** One rule's verdict: weight plus a human summary listing what matched. */
    public record Assessment(int weight, String summary, List<String> matched) {
        public boolean isEmpty() {
            // Zero means nothing matched, since assess never yields a negative weight.
            return weight <= 0;
        }
    }

    /** Convenience for sorting and scan grading. */
    public static int weightOf(FileFingerprint file) {
        // Runs a full assessment, summary string included, on every call.
        return assess(file).weight();
    }

    public static Assessment assess(FileFingerprint file) {
        // Non-mod files and mods without flags score zero with an empty summary.
        if (file == null || !file.isMod()) return new Assessment(0, "", List.of());
        List<String> flags = file.flags();
        if (flags.isEmpty()) return new Assessment(0, "", List.of());

        boolean renderLevel = flags.contains("render.level");
        boolean renderBlock = flags.contains("render.block");
        boolean renderEntity = flags.contains("render.entity");
        boolean light = flags.contains("light");
        boolean camera = flags.contains("camera");
        boolean chunk = flags.contains("chunk");
        boolean net = flags.contains("net");
        boolean input = flags.contains("input");
        boolean shape = flags.contains("shape");
        boolean worldHook = flags.contains("worldhook");
        boolean physics = flags.contains("physics");
        boolean brand = flags.contains("brand");
        boolean spoof = flags.contains("spoof");
        boolean small = flags.contains("small");
        boolean noData = flags.contains("nodata");
        boolean noAssets = flags.contains("noassets");
        boolean noMeta = flags.contains("nometa");
        boolean coremod = flags.contains("coremod");
        boolean cheatName = flags.contains("name");
        boolean manyNames = flags.contains("namemany");
        boolean suspectText = flags.contains("str");

        List<String> matched = new ArrayList<>();
        int capability = 0;

        // --- capability clusters (identity-independent) -----------------------
        if (renderLevel && renderBlock) {
            // Only one render cluster counts. World plus block rendering takes precedence even
            // when the chunk flag is also present.
            capability += 22;
            matched.add("patches both world and block rendering");
        } else if (renderLevel && chunk) {
            capability += 20;
            matched.add("patches world rendering and the chunk pipeline");
        } else if (renderLevel) {
            capability += 12;
            matched.add("patches world rendering");
        } else if (renderBlock) {
            capability += 10;
            matched.add("patches block rendering");
        }
        if (worldHook) {
            capability += 12;
            matched.add("draws into the world through render events");
        }
        if (light) {
            capability += 10;
            matched.add("patches the light map / light engine");
        }
        // Entity rendering only counts together with camera evidence.
        if (renderEntity && camera) {
            capability += 8;
            matched.add("patches entity rendering and the camera");
        }
        if (net && input) {
            capability += 14;
            matched.add("patches both networking and player input");
        }
        if (shape && (input || renderEntity)) {
            // Collision-shape patches only count in combination, not alone.
            capability += 8;
            matched.add("patches collision shapes together with input or entity rendering");
        }
        if (physics && net && input) {
            // Movement with both networking and input scores 18 and skips the 8-point branch
            // below.
            capability += 18;
            matched.add("patches movement, networking and input together");
        } else if (physics && (net || input)) {
            // Movement patches alone don't count — only with networking or input hooks.
            capability += 8;
            matched.add("patches movement together with networking or input");
        }

        // --- header / artifact boosts (only meaningful alongside capability) ---
        boolean seriousCapability = capability >= SERIOUS_CAPABILITY;
        // The serious check uses the raw sum taken before this cap. For example, world and block
        // rendering (22) plus light (10) is 32, which is serious, and is then cut to 30.
        capability = Math.min(capability, CAPABILITY_CAP);
        int weight = capability;
        // Example: world rendering alone is 12, below 20, so a small jar with no metadata still
        // weighs only 12.
        if (seriousCapability) {
            if (small) {
                weight += 12;
                matched.add("very small for what it touches");
            }
            if (noData && noAssets) {
                weight += 10;
                matched.add("ships no content at all - no recipes, no textures");
            }
            if (noMeta) {
                weight += 15;
                matched.add("has no mod metadata at all");
            }
            if (coremod) {
                weight += 6;
                matched.add("ships a core mod transformer");
            }
        }

        // --- identity evidence ------------------------------------------------
        if (cheatName) {
            // Cheat names add weight regardless of capability. Together with several names that is
            // 45 on its own, equal to REPORT_THRESHOLD.
            weight += 30;
            matched.add("class names read like a cheat feature list");
            if (manyNames) {
                weight += 15;
                matched.add("several different cheat names in one jar");
            }
            // A small jar can add weight twice: 12 as an artifact boost when capability is
            // serious, and 10 here when it is also cheat-named.
            if (small) {
                weight += 10;
                matched.add("a tiny jar named after exactly one cheat");
            }
        }
        if (suspectText) {
            weight += 8;
            matched.add("cheat-typical wording in its metadata");
        }
        if (spoof) {
            // A self-reference alone reaches 45 without any other evidence.
            weight += 45;
            matched.add("references X-SHIELD's own classes — nothing legitimate needs to");
        }
        if (brand && seriousCapability) {
            // Touching the brand only counts alongside serious capability.
            weight += 6;
            matched.add("reads or rewrites the client brand");
        }

        // Every branch adds positive points, so this is reached only when no rule matched.
        if (weight <= 0) return new Assessment(0, "", List.of());
        // Example: 30 capability, plus small 12, plus no metadata 15, plus cheat name 30, totals
        // 87 and is reported as 60.
        weight = Math.min(weight, MAX_WEIGHT);
        // Reasons appear in the order they matched, followed by the raw flags in brackets.
        String summary = "unknown mod: " + String.join(", ", matched)
                + " [" + String.join(" ", flags) + "]";
        return new Assessment(weight, summary, matched);
    }
}
