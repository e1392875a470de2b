/*
 * Scores a resource pack, zipped or unpacked, for x-ray and brightness tampering by running six
 * independent checks and summing their points into an Analysis. analyzeDetailed opens one
 * PackSource, lists its entries once and hands the same source to every check. Checks aimed at
 * fixed vanilla paths call read directly, while the model and shader checks walk the listed names.
 * Each check swallows its own per-entry errors, so one malformed file only drops that file. The
 * source is closed by try-with-resources after all checks finish.
 */
package com.cysalin.clientaudit.scan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Analyzes asset / resource packs for texture and model cheats (x-ray, light,
 * hollow shells, shader tampering) that live entirely inside the resource pack.
 *
 * <p>The blockstate, texture and ore checks only look at the
 * {@code minecraft:} namespace paths of vanilla filler blocks and ores.
 *
 * <p>Scoring (total capped at {@value #MAX_SCORE}):
 * <ul>
 *   <li>+1..5  one or more blockstates of stone/deepslate/dirt/etc. redirected
 *              to a non-vanilla model (the classic x-ray file swap).</li>
 *   <li>+3     light_emission / block_light on block models → full-bright
 *              "light hack".</li>
 *   <li>+3     hollow-shell cube faces (a cube built from thin slabs with
 *              cullface) → invisible when surrounded.</li>
 *   <li>+3     core shader files inside the resource pack.</li>
 *   <li>+1..4  filler block textures made mostly transparent.</li>
 *   <li>+3     three or more ore models whose parent is neither cube_all nor
 *              cube.</li>
 * </ul>
 *
 * <p>Supports both zipped {@code .zip} packs and extracted directory packs.
 * Entries are read with a hard 4 MB cap so a crafted pack cannot OOM the scan.
 * Static-only, fail-soft (returns a score of 0 on any error).
 */
public final class PackAnalyzer {
    private PackAnalyzer() {}

    // Filler blocks an x-ray/light hack must touch — matched against both
    // blockstates/X.json and textures/block/X.png
    private static final List<String> FILLER_BLOCKS = List.of(
        "stone", "deepslate", "dirt", "gravel", "andesite",
        "diorite", "granite", "netherrack", "tuff");

    // Ores whose model is checked for a parent other than the vanilla
    // cube_all/cube template
    private static final List<String> ORE_BLOCKS = List.of(
        "diamond_ore", "deepslate_diamond_ore",
        "gold_ore", "deepslate_gold_ore",
        "iron_ore", "deepslate_iron_ore",
        "emerald_ore", "deepslate_emerald_ore",
        "ancient_debris",
        "deepslate_redstone_ore", "deepslate_lapis_ore");

    // Hard cap on any single pack entry we read (block JSONs + PNGs).
    private static final long MAX_ENTRY_BYTES = 4 * 1024 * 1024;
    // Fraction of pixels with alpha below 16 at which a texture counts as invisible.
    private static final double ALPHA_TRANSPARENT_RATIO = 0.75;

    /** Total score cap. */
    public static final int MAX_SCORE = 9;

    /** Score + the individual human-readable reasons that fired. */
    public record Analysis(int score, List<String> reasons) {
        /**
         * Tests only the score, not the reasons list.
         */
        public boolean isEmpty() { return score == 0; }
    }

    /** Convenience: total score only. */
    public static int analyze(Path packPath) {
        // Discards the reasons; the value is the same capped score analyzeDetailed produces.
        return analyzeDetailed(packPath).score();
    }

    /** Returns the score together with the detection reasons. */
    public static Analysis analyzeDetailed(Path packPath) {
        List<String> reasons = new ArrayList<>();
        int score = 0;
        try (PackSource src = open(packPath)) {
            // open returns null when the path is neither a directory nor a regular file;
            // try-with-resources skips closing a null resource, so this returns zero with no
            // reasons.
            if (src == null) return new Analysis(0, reasons);
            // Listed once and shared by the light, hollow-shell and shader checks, which all
            // filter this list instead of reading fixed paths.
            List<String> names = src.list();

            // 1. Filler-block blockstate redirected to an arbitrary model
            int redirected = countRedirectedBlockstates(src);
            if (redirected > 0) {
                // At most 5 points; e.g. seven redirected filler blocks add 5, two add 2.
                score += Math.min(redirected, 5);
                reasons.add(redirected + " filler block(s) redirected to a custom model");
            }

            // 2. Light-emission / block_light on models → full-bright light hack
            int lit = countLightEmittingModels(src, names);
            // The light check stops counting at 3, so the reason reports at most 3, and the award
            // is a flat 3 however many models match.
            if (lit > 0) { score += 3; reasons.add(lit + " block model(s) force full brightness"); }

            // 3. Hollow-shell cube faces (thin culled slabs)
            if (hasHollowShellModel(src, names)) { score += 3; reasons.add("block model is a hollow shell (invisible when surrounded)"); }

            // 4. Core shader files inside the pack
            long shaders = names.stream().filter(n -> n.contains("/shaders/") && (n.endsWith(".json") || n.endsWith(".fsh") || n.endsWith(".vsh"))).count();
            // Any entry whose path contains /shaders/ and ends in .json, .fsh or .vsh counts, in
            // any namespace and at any depth; two such files still add only 3.
            if (shaders > 0) { score += 3; reasons.add(shaders + " core shader file(s) in a resource pack"); }

            // 5. Filler block textures made fully (or almost) transparent
            int invisible = countInvisibleFillerTextures(src);
            // Each of the nine filler blocks counts at most once, and the points stop at 4.
            if (invisible > 0) { score += Math.min(invisible, 4); reasons.add(invisible + " filler block texture(s) made transparent"); }

            // 6. Ore models re-parented away from the vanilla cube template;
            //    only counts when at least three ores are affected
            int oresRetargeted = countRetargetedOreModels(src);
            // The threshold applies to the count; two retargeted ores add nothing.
            if (oresRetargeted >= 3) {
                score += 3;
                reasons.add(oresRetargeted + " ore model(s) given a custom highlight parent");
            }

            // The raw sum can reach 5+3+3+3+4+3 = 21 and is clamped to 9 here.
            return new Analysis(Math.min(score, MAX_SCORE), reasons);
        } catch (Exception e) {
            // Any escaping exception drops the accumulated score but passes on the reasons
            // gathered so far, so a zero result may still carry reasons.
            return new Analysis(0, reasons);
        }
    }

    // --- individual checks ---

    private static int countRedirectedBlockstates(PackSource src) {
        // Reads each filler blockstate at its fixed minecraft path; a block whose file is absent,
        // oversized, not a JSON object or unparsable contributes nothing.
        int hits = 0;
        for (String block : FILLER_BLOCKS) {
            try {
                byte[] raw = src.read("assets/minecraft/blockstates/" + block + ".json");
                if (raw == null) continue;
                JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) continue;
                // collect ONLY the "model" field values
                String models = collectModelRefs(parsed.getAsJsonObject());
                // The tests below run over the concatenation of every variant's model, so one
                // vanilla reference anywhere clears the block; e.g. for stone,
                // "minecraft:block/stone" contains block/stone followed by a quote and is not
                // counted, while "custom:xray/air" matches none of the tests and adds a hit.
                if (models.isEmpty()) continue;
                // vanilla refs: "block/<name>" or "block/<name>_mirrored"
                if (!models.contains("block/" + block + "\"")
                        && !models.matches(".*block/" + block + "(_mirrored)?\".*")
                        && !models.contains("\"block/" + block)) hits++;
            } catch (Exception ignored) {}
        }
        return hits;
    }

    // Concatenates every "model" value of the blockstate, each wrapped in
    // quotes; other strings (e.g. textures) are not included
    private static String collectModelRefs(JsonObject blockstate) {
        StringBuilder sb = new StringBuilder();
        collectStrings(blockstate, sb);
        return sb.toString();
    }

    /**
     * Walks objects and arrays recursively; a "model" key with a primitive value is appended in
     * quotes, any other value (including a non-primitive under "model") is descended into, and
     * primitives under other keys are dropped. The quotes let the caller anchor a match on the end
     * of a reference.
     */
    private static void collectStrings(JsonElement el, StringBuilder sb) {
        if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                if ("model".equals(e.getKey()) && e.getValue().isJsonPrimitive()) {
                    sb.append('"').append(e.getValue().getAsString()).append('"');
                } else {
                    collectStrings(e.getValue(), sb);
                }
            }
        } else if (el.isJsonArray()) {
            for (JsonElement child : el.getAsJsonArray()) collectStrings(child, sb);
        }
    }

    /**
     * Matches raw text, not parsed fields, so the keys count wherever they appear in any
     * namespace's model JSON.
     */
    private static int countLightEmittingModels(PackSource src, List<String> names) {
        int hits = 0;
        for (String n : names) {
            if (!n.contains("/models/") || !n.endsWith(".json")) continue;
            try {
                byte[] raw = src.read(n);
                if (raw == null) continue;
                String s = new String(raw, StandardCharsets.UTF_8);
                if (s.contains("light_emission") || s.contains("block_light")) {
                    // Stops reading at 3 hits; the caller's award does not grow beyond that.
                    if (++hits >= 3) return hits;
                }
            } catch (Exception ignored) {}
        }
        return hits;
    }

    /**
     * A candidate model must have a path containing cube, xray or block and at least four elements
     * that are both thin and culled.
     */
    private static boolean hasHollowShellModel(PackSource src, List<String> names) {
        for (String n : names) {
            if (!n.contains("/models/") || !n.endsWith(".json")) continue;
            if (!(n.contains("cube") || n.contains("xray") || n.contains("block"))) continue;
            try {
                byte[] raw = src.read(n);
                if (raw == null) continue;
                JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) continue;
                JsonObject model = parsed.getAsJsonObject();
                if (!model.has("elements") || !model.get("elements").isJsonArray()) continue;
                JsonArray elements = model.getAsJsonArray("elements");
                // Fewer than four elements can never reach the thin count of four below.
                if (elements.size() < 4) continue;
                int thin = 0;
                for (JsonElement e : elements) {
                    if (!e.isJsonObject()) continue;
                    JsonObject el = e.getAsJsonObject();
                    if (!el.has("from") || !el.has("to")) continue;
                    JsonArray from = el.getAsJsonArray("from");
                    JsonArray to = el.getAsJsonArray("to");
                    if (from.size() != 3 || to.size() != 3) continue;
                    boolean isThin = false;
                    for (int i = 0; i < 3; i++) {
                        // An element is thin when any axis spans more than 0 and at most 1 unit;
                        // e.g. from [0,0,0] to [16,1,16] spans 1 on y and is thin, while zero or
                        // negative spans never count.
                        double dim = to.get(i).getAsDouble() - from.get(i).getAsDouble();
                        if (dim > 0 && dim <= 1.0) { isThin = true; break; }
                    }
                    // Searches the element's serialized JSON, so a cullface on any one face marks
                    // the whole element as culled.
                    boolean culled = el.toString().contains("cullface");
                    if (isThin && culled) thin++;
                }
                if (thin >= 4) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * For each filler block, tries the plain, _top and _side textures in that order; e.g. a
     * transparent stone.png and a transparent deepslate_top.png give 2.
     */
    private static int countInvisibleFillerTextures(PackSource src) {
        int hits = 0;
        for (String block : FILLER_BLOCKS) {
            for (String suffix : new String[]{"", "_top", "_side"}) {
                String path = "assets/minecraft/textures/block/" + block + suffix + ".png";
                try {
                    byte[] raw = src.read(path);
                    if (raw == null) continue;
                    // The break stops after the first transparent face, so a block with three
                    // transparent faces still adds one.
                    if (isMostlyTransparent(raw)) { hits++; break; } // count per block, not per face
                } catch (Exception ignored) {}
            }
        }
        return hits;
    }

    /**
     * Returns false for anything ImageIO cannot decode or for an empty image, so unreadable
     * textures never raise the score.
     */
    private static boolean isMostlyTransparent(byte[] png) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            if (img == null) return false;
            int w = img.getWidth(), h = img.getHeight();
            if (w == 0 || h == 0) return false;
            // animated textures are tall stacks of square frames — sample frame 0 only
            int frameHeight = (h > w && h % w == 0) ? w : h;
            long transparent = 0, total = (long) w * frameHeight;
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < w; x++) {
                    // getRGB yields ARGB, so the top byte is alpha; values 0 to 15 count as
                    // transparent.
                    int a = (img.getRGB(x, y) >>> 24) & 0xFF;
                    if (a < 16) transparent++;
                }
            }
            // E.g. a 16x16 frame has 256 pixels and needs at least 192 of them below alpha 16.
            return total > 0 && (transparent / (double) total) >= ALPHA_TRANSPARENT_RATIO;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads each ore's model at its fixed minecraft path; ores without a file or without a parent
     * are skipped, and a non-string parent throws and is ignored.
     */
    private static int countRetargetedOreModels(PackSource src) {
        int hits = 0;
        for (String ore : ORE_BLOCKS) {
            String path = "assets/minecraft/models/block/" + ore + ".json";
            try {
                byte[] raw = src.read(path);
                if (raw == null) continue;
                JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) continue;
                JsonObject model = parsed.getAsJsonObject();
                if (!model.has("parent")) continue;
                // The endsWith tests accept any namespace prefix, so block/cube_all and
                // minecraft:block/cube_all both pass, while a parent such as block/cube_column
                // counts as retargeted, except on ancient debris, whose vanilla model uses it.
                String parent = model.get("parent").getAsString();
                // vanilla ores use block/cube_all; any other parent = bypass attempt
                if (!parent.endsWith("block/cube_all") && !parent.endsWith("block/cube")
                        && !(ore.equals("ancient_debris") && parent.endsWith("block/cube_column"))) hits++;
            } catch (Exception ignored) {}
        }
        return hits;
    }

    // --- pack source abstraction (directory OR zip) ---

    private interface PackSource extends AutoCloseable {
        /**
         * read returns null for an absent or oversized entry; list returns every entry name with
         * forward slashes.
         */
        byte[] read(String relPath) throws IOException;
        List<String> list();
        /**
         * Redeclared without a checked exception, so closing never throws.
         */
        @Override void close();
    }

    /**
     * A directory is walked eagerly into a name list; anything else must be a regular file and is
     * opened as a zip that stays open until close.
     */
    private static PackSource open(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            List<String> names = new ArrayList<>();
            // Depth 8 limits listing only, e.g. assets/minecraft/models/block/x.json sits at depth
            // 5; fixed-path reads can reach any depth.
            try (Stream<Path> walk = Files.walk(path, 8)) {
                // Backslashes are replaced so the /models/ and /shaders/ substring tests also hold
                // for Windows paths.
                walk.filter(Files::isRegularFile).forEach(p -> names.add(path.relativize(p).toString().replace('\\', '/')));
            }
            return new PackSource() {
                public byte[] read(String rel) throws IOException {
                    Path file = path.resolve(rel);
                    if (!file.normalize().startsWith(path.normalize())) return null; // no traversal
                    if (!Files.isRegularFile(file)) return null;
                    // Checks the size before reading, so an oversized file is never loaded.
                    if (Files.size(file) > MAX_ENTRY_BYTES) return null;
                    return Files.readAllBytes(file);
                }
                public List<String> list() { return names; }
                public void close() { /* nothing to close */ }
            };
        }
        if (!Files.isRegularFile(path)) return null;
        ZipFile zip = new ZipFile(path.toFile());
        // Names are collected once when the zip is opened and reused for every list call.
        List<String> names = zip.stream().map(ZipEntry::getName).toList();
        return new PackSource() {
            public byte[] read(String rel) throws IOException {
                ZipEntry e = zip.getEntry(rel);
                if (e == null) return null;
                // getSize returns -1 when the size is unknown, which passes this test; readNBytes
                // below still stops at MAX_ENTRY_BYTES, so such an entry is truncated rather than
                // rejected.
                if (e.getSize() > MAX_ENTRY_BYTES) return null;
                try (InputStream in = zip.getInputStream(e)) {
                    return in.readNBytes((int) MAX_ENTRY_BYTES);
                }
            }
            public List<String> list() { return names; }
            // Swallows the close error so close keeps its no-exception signature.
            public void close() { try { zip.close(); } catch (IOException ignored) {} }
        };
    }

    /** Maximum possible score. */
    public static int maxScore() { return MAX_SCORE; }
}
