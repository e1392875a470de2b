/*
 * Opens a mod archive and turns its entry list, plus a few bounded entry reads, into a sorted list
 * of behaviour flags and a 16-hex structural id. analyze() first classifies entries by name alone:
 * class count, data and assets folders, cheat and anti-cheat class-name tokens, loader metadata,
 * access wideners and service files. It then reads mixin configs to learn which classes to sample,
 * scans those classes, deep-scans every class of a small jar, and checks metadata and lang text.
 * Every read goes through read(), which draws on one mutable per-jar byte budget, so the order of
 * the passes decides which ones still get bytes once it runs low. The id hashes packages, metadata
 * names, non-noise flags and a class-count bucket, so it survives renames and rebuilds that keep
 * that shape.
 */
package com.cysalin.clientaudit.scan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Passive structural analysis of a mod archive.
 *
 * <p>Collects the mixins a mod registers (from its mixin config {@code .json}
 * and {@code refmap} files, plus a bounded sample of the named mixin classes),
 * its access wideners/transformers, its service-provider registrations, cheat
 * names in class paths, marker strings in metadata/lang files and — for jars
 * with few classes — a byte-budgeted scan of class contents.</p>
 *
 * <p>All reads are bounded per entry and by a shared per-jar budget. Every jar
 * read is best-effort: a malformed/locked/oversized archive yields
 * {@link Result#empty()} and contributes no signal.</p>
 */
public final class ModAnalyzer {

    /** Max bytes read out of one mixin config / metadata json. */
    private static final long MAX_JSON_BYTES = 1024 * 1024;

    /** Max zip entries enumerated per jar. */
    private static final int MAX_ZIP_ENTRIES = 60_000;

    private ModAnalyzer() {}

    /** Structural result.
     *  @param structuralId 16-hex fingerprint, empty when not computed
     *  @param flags        suspicion flags (e.g. "mixin", "coremod", "str") */
    public record Result(String structuralId, List<String> flags) {
        /**
         * Every failure path returns this result; it has no id, so Fingerprinter does not cache
         * it.
         */
        public static Result empty() {
            return new Result("", List.of());
        }

        public boolean isEmpty() {
            // True only when there is neither an id nor any flag.
            return structuralId.isEmpty() && flags.isEmpty();
        }

        /** Flags as the comma-separated string {@link FileFingerprint} stores. */
        public String flagString() {
            // analyze sorts the flags before building the Result, so the joined string is stable,
            // for example "aw,mixin,nometa".
            return String.join(",", flags);
        }
    }

    /**
     * Returns empty for null, for non-regular files and for names not ending in .jar or .zip
     * (checked case-insensitively). Any Throwable raised during analysis also yields empty.
     */
    public static Result analyze(Path jar) {
        if (jar == null || !Files.isRegularFile(jar)) return Result.empty();
        String fileName = jar.getFileName().toString().toLowerCase();
        if (!fileName.endsWith(".jar") && !fileName.endsWith(".zip")) return Result.empty();

        // Try-with-resources closes the archive on every path, including the early empty return.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            List<String> entries = new ArrayList<>();
            Enumeration<? extends ZipEntry> it = zip.entries();
            // Enumeration stops at 60,000 files; directory entries are skipped and do not count
            // toward that limit.
            while (it.hasMoreElements() && entries.size() < MAX_ZIP_ENTRIES) {
                ZipEntry e = it.nextElement();
                if (!e.isDirectory()) entries.add(e.getName());
            }
            // A jar holding only directories, or nothing at all, gives no signal and no id.
            if (entries.isEmpty()) return Result.empty();

            // flags keeps insertion order until the final sort. meta is a TreeSet, so its join in
            // the structural id is ordered. The one-element budget array below lets read() and
            // deepScan() subtract from the shared 8 MiB allowance.
            Set<String> flags = new LinkedHashSet<>();
            Set<String> meta = new TreeSet<>();
            // Total-read budget shared across ALL entry reads for this jar.
            long[] budget = new long[]{ MAX_TOTAL_READ };

            // This first pass uses entry names only; no entry bytes are read.
            int classCount = 0;
            boolean hasData = false, hasAssets = false;
            boolean antiCheatName = false;
            Set<String> cheatNamesFound = new TreeSet<>();
            for (String e : entries) {
                if (e.endsWith(".class")) classCount++;
                if (e.startsWith("data/")) hasData = true;
                if (e.startsWith("assets/")) hasAssets = true;

                if (!e.endsWith(".class")) continue;
                // Lowercasing and stripping every non-alphanumeric lets tokens match across
                // separators. For example "com/x/Kill_Aura.class" becomes "comxkillauraclass",
                // which contains "killaura".
                String normalised = e.toLowerCase().replaceAll("[^a-z0-9]", "");
                for (String t : ANTI_CHEAT_PATH_TOKENS) {
                    // One anti-cheat-looking class anywhere in the jar suppresses the name flags
                    // for the whole jar.
                    if (normalised.contains(t)) { antiCheatName = true; break; }
                }
                for (String t : CHEAT_PATH_TOKENS) {
                    // Distinct tokens are collected, not matching classes, so ten xray classes
                    // still count as one token.
                    if (normalised.contains(t)) cheatNamesFound.add(t);
                }
            }
            // A jar with no classes at all does not get small.
            if (classCount > 0 && classCount <= SMALL_CLASS_COUNT) flags.add("small");
            if (!hasData) flags.add("nodata");
            if (!hasAssets) flags.add("noassets");
            if (!cheatNamesFound.isEmpty() && !antiCheatName) {
                flags.add("name");
                // For example, classes matching xray, nuker and tracers give three distinct
                // tokens, which sets both name and namemany.
                if (cheatNamesFound.size() >= MANY_CHEAT_NAMES) flags.add("namemany");
            }

            // Metadata files + whether it is a loader-described mod at all.
            boolean hasModMeta = false;
            for (String e : entries) {
                String lower = e.toLowerCase();
                // These are exact root paths after lowercasing, so descriptor copies nested
                // elsewhere in the jar do not count.
                if (lower.equals("meta-inf/neoforge.mods.toml") || lower.equals("meta-inf/mods.toml")
                        || lower.equals("fabric.mod.json") || lower.equals("quilt.mod.json")) {
                    hasModMeta = true;
                    meta.add(lower);
                } else if (lower.equals("meta-inf/manifest.mf")) {
                    // Only the file name counts toward the id, not its content.
                    meta.add(lower);
                } else if (lower.equals("meta-inf/coremods.json")) {
                    meta.add(lower);
                    // Only a coremods.json at the jar root sets coremod, and its name also feeds
                    // the structural id.
                    flags.add("coremod");
                }
            }
            if (!hasModMeta) flags.add("nometa");

            // Access transformer / wideners (suffix match — names vary).
            for (String e : entries) {
                String lower = e.toLowerCase();
                // Because of the break, only the first matching file is recorded, and only by its
                // base name.
                if (lower.endsWith(".accesswidener") || lower.endsWith("accesstransformer.cfg")) {
                    flags.add("aw");
                    meta.add(lower.substring(lower.lastIndexOf('/') + 1));
                    break;
                }
            }

            // Service-provider files registered by this jar.
            for (String e : entries) {
                // This prefix match is case-sensitive, unlike the lowercased checks above.
                if (!e.startsWith(SERVICES_PREFIX)) continue;
                String svc = e.substring(SERVICES_PREFIX.length());
                // Each service interface not in the list adds its own svc: entry to meta, so it
                // feeds the structural id.
                if (svc.isEmpty() || BORING_SERVICES.contains(svc)) continue;
                flags.add("svc");
                meta.add("svc:" + svc);
            }

            // Mixin configs (json + refmap).
            List<String> mixinClassEntries = new ArrayList<>();
            for (String e : entries) {
                String lower = e.toLowerCase();
                // Any json with "mixin" in its path counts, except under the resource folders
                // assets/ and data/.
                if (!lower.endsWith(".json") || !lower.contains("mixin")) continue;
                if (lower.startsWith("assets/") || lower.startsWith("data/")) continue;
                // Configs are read with the 1 MiB cap and draw on the shared budget before any
                // class is sampled.
                byte[] raw = read(zip, e, MAX_JSON_BYTES, budget);
                if (raw == null) continue;
                // Refmaps map mixin references to target names as text, so they are scanned for
                // marker names directly instead of being parsed for a class list.
                if (lower.contains("refmap")) {
                    scanForMarkers(raw, flags);
                    continue;
                }
                int before = mixinClassEntries.size();
                collectMixinClasses(raw, mixinClassEntries);
                // A file counts as a mixin config only if it added at least one new class; its
                // base name then goes into meta.
                if (mixinClassEntries.size() > before) {
                    flags.add("mixin");
                    meta.add(e.substring(e.lastIndexOf('/') + 1));
                }
            }

            // Targeted mixin-class sample: only the classes the configs named
            // are read, one at a time, to see which game classes they hook.
            int classesRead = 0;
            // Classes are read in the order the configs listed them.
            for (String cls : mixinClassEntries) {
                // Sampling stops after 160 classes or when the shared budget is spent; missing or
                // oversized classes do not count toward the 160.
                if (classesRead >= MAX_MIXIN_CLASSES || budget[0] <= 0) break;
                byte[] raw = read(zip, cls, MAX_CLASS_BYTES, budget);
                if (raw == null) continue;
                classesRead++;
                scanForMarkers(raw, flags);
            }

            // Deep behaviour scan (jars with few classes only).
            if (classCount <= DEEP_SCAN_MAX_CLASSES) {
                // This runs after the mixin sampling, so it gets only what is left of the budget,
                // and at most 2 MiB of its own.
                deepScan(zip, entries, budget, flags);
            }

            // String scan over mod metadata and English lang files.
            if (containsSuspiciousString(zip, entries, budget)) flags.add("str");

            // The id is computed from the unsorted flag set; structuralId builds its own sorted
            // copy.
            String structuralId = structuralId(entries, meta, flags);
            // Sorting gives the stored flag string a fixed order that does not depend on the order
            // in which flags were found.
            List<String> ordered = new ArrayList<>(flags);
            ordered.sort(String::compareTo);
            return new Result(structuralId, ordered);
        } catch (Throwable ignored) {
            // Locked / truncated / hostile jar: no signal, never a crash.
            return Result.empty();
        }
    }

    /* ======================== mixin markers ======================== */

    /** Max mixin classes whose bytes are read to look for marker names. */
    private static final int MAX_MIXIN_CLASSES = 160;

    /** Max bytes read out of one class. */
    private static final long MAX_CLASS_BYTES = 512 * 1024;

    /** Max total bytes read for a single jar's entries. */
    private static final long MAX_TOTAL_READ = 8 * 1024 * 1024;

    /** A marker: flag when any alternative name appears. */
    private record Marker(String flag, List<String> names) {}

    /**
     * Game classes that mixins or classes may reference, grouped by flag. Base
     * class names only, so they match both plain and refmap reference strings.
     */
    private static final List<Marker> MARKERS = List.of(
            new Marker("render.level", List.of(
                    "LevelRenderer", "SectionRenderDispatcher", "ChunkRenderDispatcher",
                    "SectionOcclusionGraph", "RenderChunkRegion", "ViewArea")),
            new Marker("render.block", List.of(
                    "BlockRenderDispatcher", "ModelBlockRenderer", "LiquidBlockRenderer",
                    "BlockModelShaper", "ItemBlockRenderTypes")),
            new Marker("render.entity", List.of(
                    "EntityRenderDispatcher", "LivingEntityRenderer", "BlockEntityRenderDispatcher")),
            new Marker("light", List.of(
                    "LightTexture", "LevelLightEngine", "DimensionSpecialEffects")),
            new Marker("camera", List.of(
                    "client/Camera", "client.Camera", "GameRenderer")),
            new Marker("chunk", List.of(
                    "ClientChunkCache", "LevelChunkSection", "ClientboundLevelChunkPacketData")),
            new Marker("net", List.of(
                    "ClientPacketListener", "ServerboundMovePlayerPacket", "network/Connection",
                    "network.Connection")),
            new Marker("input", List.of(
                    "KeyboardInput", "MultiPlayerGameMode", "MouseHandler")),
            new Marker("shape", List.of(
                    "VoxelShape", "BlockBehaviour", "CollisionGetter")),
            new Marker("physics", List.of(
                    "MoverType", "player/Abilities", "player.Abilities",
                    "ClientboundPlayerAbilitiesPacket")),
            new Marker("brand", List.of("ClientBrandRetriever")),
            new Marker("spoof", List.of(
                    "com/cysalin/clientaudit", "com.cysalin.clientaudit")));

    /** Marker flags that the deep scan looks for in every class it reads. */
    private static final List<String> DEEP_SCAN_FLAGS = List.of(
            "physics", "brand", "spoof");

    /** Client-side render/viewport event names, substring-matched in class bytes. */
    private static final List<String> WORLD_HOOK_MARKERS = List.of(
            "RenderLevelStageEvent", "RenderLevelEvent", "RenderHighlightEvent",
            "RenderBlockScreenEffectEvent", "ViewportEvent");

    /** The deep scan runs only for jars with at most this many classes, and
     *  reads at most this many bytes in total. */
    private static final int DEEP_SCAN_MAX_CLASSES = 300;
    /**
     * Cap on the bytes deepScan reads, counted separately from the jar-wide budget.
     */
    private static final long DEEP_SCAN_MAX_BYTES = 2L * 1024 * 1024;

    /** Jars with at most this many classes get the "small" flag. */
    private static final int SMALL_CLASS_COUNT = 80;

    /** Class-name tokens that read as cheat content. */
    private static final List<String> CHEAT_PATH_TOKENS = List.of(
            "xray", "killaura", "aimbot", "wallhack", "chestesp", "playeresp",
            "entityesp", "tracers", "fullbright", "nofall", "autoclicker",
            "nuker", "velocitychange", "reachhack");

    /** Distinct cheat tokens needed for the "namemany" flag. */
    private static final int MANY_CHEAT_NAMES = 3;

    /** A class path containing any of these looks like anti-cheat code rather
     *  than a cheat, and suppresses the "name" flag. */
    private static final List<String> ANTI_CHEAT_PATH_TOKENS = List.of(
            "antixray", "antihack", "anticheat", "xraysnitch", "snitch",
            "nocheat", "clientaudit", "xshield");

    /** Strings a repacked cheat often ships, matched case-insensitively. */
    private static final List<String> SUSPICIOUS_STRINGS = List.of(
            "xray", "x-ray", "killaura", "aimbot", "wallhack", "fullbright",
            "nofall", "autoclicker", "chestesp", "tracers");

    /** Services that are not counted as a "svc" signal. */
    private static final Set<String> BORING_SERVICES = Set.of(
            "net.neoforged.neoforgespi.locating.IModFileCandidateLocator",
            "net.neoforged.neoforgespi.language.IModLanguageLoader",
            "cpw.mods.modlauncher.api.ITransformationService",
            "org.slf4j.spi.SLF4JServiceProvider");

    /**
     * A service file is named after the interface it implements, so the text after this prefix is
     * the interface name.
     */
    private static final String SERVICES_PREFIX = "META-INF/services/";

    /* ======================== config json ======================== */

    /** Parse one mixin config json into mixin class entry paths, appended to
     *  {@code out} (deduplicated). Best-effort: bad json adds nothing. */
    private static void collectMixinClasses(byte[] rawJson, List<String> out) {
        try {
            // Gson parses the text; any exception, including a syntax error, is swallowed by the
            // catch below.
            JsonElement parsed = JsonParser.parseString(new String(rawJson, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;
            JsonObject cfg = parsed.getAsJsonObject();
            if (!cfg.has("package") || !cfg.get("package").isJsonPrimitive()) return;
            // The dotted package becomes a path. For example, package "a.b.mixin" with entry
            // "client.FooMixin" gives "a/b/mixin/client/FooMixin.class".
            String pkg = cfg.get("package").getAsString().replace('.', '/');
            if (pkg.isEmpty()) return;
            // Only these three array keys are read; other keys in the config are ignored, as are
            // non-string array elements.
            for (String key : new String[]{"mixins", "client", "server"}) {
                if (!cfg.has(key) || !cfg.get(key).isJsonArray()) continue;
                JsonArray arr = cfg.getAsJsonArray(key);
                for (JsonElement el : arr) {
                    if (!el.isJsonPrimitive()) continue;
                    String entry = pkg + "/" + el.getAsString().replace('.', '/') + ".class";
                    if (!out.contains(entry)) out.add(entry);
                    // The size check runs after each element, against the list shared across all
                    // configs.
                    if (out.size() >= MAX_MIXIN_CLASSES) return;
                }
            }
        } catch (Exception ignored) {
            // malformed config json — no classes to sample from it
        }
    }

    /** Match each marker against arbitrary bytes (mixin class or refmap),
     *  adding the flag for any not already present. */
    private static void scanForMarkers(byte[] data, Set<String> flags) {
        // ISO-8859-1 maps every byte to exactly one char, so names in class bytes stay searchable
        // without decoding errors.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        for (Marker m : MARKERS) {
            // A flag that is already present is skipped, so once a marker is found it is not
            // searched again.
            if (flags.contains(m.flag())) continue;
            for (String n : m.names()) {
                // This is a plain substring match: the first alternative found sets the flag.
                if (text.contains(n)) { flags.add(m.flag()); break; }
            }
        }
    }

    /* ======================== deep behaviour scan ======================== */

    /**
     * Read class bytes (byte-budgeted) and add {@code worldhook} when any class
     * mentions a client render/viewport event, plus the {@link #DEEP_SCAN_FLAGS}
     * marker flags whose names appear in any class.
     */
    private static void deepScan(ZipFile zip, List<String> entries, long[] budget, Set<String> flags) {
        // read counts bytes against the 2 MiB deep-scan cap, while budget tracks the jar-wide
        // total.
        long read = 0;
        boolean worldHook = false;
        for (String e : entries) {
            if (!e.endsWith(".class")) continue;
            // Both caps are checked before each read, so the final class read may take the local
            // total above 2 MiB.
            if (read >= DEEP_SCAN_MAX_BYTES || budget[0] <= 0) break;
            byte[] raw = read(zip, e, MAX_CLASS_BYTES, budget);
            if (raw == null) continue;
            read += raw.length;
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            // Once any hook event has been found, later classes are not searched for one.
            if (!worldHook) {
                for (String marker : WORLD_HOOK_MARKERS) {
                    if (text.contains(marker)) { worldHook = true; break; }
                }
            }
            for (Marker m : MARKERS) {
                // Only physics, brand and spoof are checked here, and any the mixin pass already
                // set are skipped.
                if (!DEEP_SCAN_FLAGS.contains(m.flag()) || flags.contains(m.flag())) continue;
                for (String n : m.names()) {
                    if (text.contains(n)) { flags.add(m.flag()); break; }
                }
            }
        }
        // worldhook is added once, after all classes have been read.
        if (worldHook) flags.add("worldhook");
    }

    /* ======================== string scan ======================== */

    /** Scan mod metadata and English lang files for the strings a repacked
     *  cheat ships. */
    private static boolean containsSuspiciousString(ZipFile zip, List<String> entries, long[] budget) {
        for (String e : entries) {
            String lower = e.toLowerCase();
            // Only the NeoForge/Forge and Fabric descriptors and English lang files are read;
            // quilt.mod.json is not among them.
            boolean interesting = lower.equals("meta-inf/neoforge.mods.toml")
                    || lower.equals("meta-inf/mods.toml")
                    || lower.equals("fabric.mod.json")
                    || (lower.startsWith("assets/") && lower.endsWith("/lang/en_us.json"));
            if (!interesting) continue;
            // These reads share whatever budget the mixin and deep scans left, so on a large jar
            // these files may be skipped or cut short.
            byte[] raw = read(zip, e, MAX_JSON_BYTES, budget);
            if (raw == null) continue;
            // Lowercasing makes the match case-insensitive; the first hit returns true and stops
            // further reads.
            String text = new String(raw, StandardCharsets.UTF_8).toLowerCase();
            for (String s : SUSPICIOUS_STRINGS) {
                if (text.contains(s)) return true;
            }
        }
        return false;
    }

    /* ======================== structural id ======================== */

    /**
     * Derive the structural fingerprint: a hash of the class package tree
     * (first two path segments, at most 64 of them), the set of
     * metadata/descriptor file names, the behaviour flags and the class count
     * rounded up to a power of two.
     */
    private static String structuralId(List<String> entries, Set<String> meta, Set<String> flags) {
        Set<String> packages = new TreeSet<>();
        int classes = 0;
        for (String e : entries) {
            if (!e.endsWith(".class")) continue;
            classes++;
            int first = e.indexOf('/');
            // A class at the jar root, such as "Foo.class", is grouped under (default).
            if (first <= 0) { packages.add("(default)"); continue; }
            int second = e.indexOf('/', first + 1);
            // Keeps two segments: "com/acme/x/Y.class" gives "com/acme", while "acme/Y.class"
            // gives "acme".
            packages.add(second > 0 ? e.substring(0, second) : e.substring(0, first));
        }
        // Keeping the first 64 in sorted order gives huge jars a bounded and deterministic string.
        if (packages.size() > 64) packages = new TreeSet<>(new ArrayList<>(packages).subList(0, 64));
        // The size-only and single-name flags are removed so they do not shift the id; namemany
        // and every other flag stay.
        Set<String> behaviour = new TreeSet<>(flags);
        // drop the noise tokens that are not abstract behaviour indicators
        behaviour.removeAll(Set.of("small", "nodata", "noassets", "name"));
        // For example,
        // "p=com/acme|m=fabric.mod.json;meta-inf/manifest.mf|f=mixin;render.level|c=64" is the
        // string that gets hashed.
        String canonical = "p=" + String.join(";", packages)
                + "|m=" + String.join(";", meta)
                + "|f=" + String.join(";", behaviour)
                + "|c=" + bucket(classes);
        return hex16(canonical);
    }

    /** Round a count up to the next power of two (capped at 2^20). */
    private static int bucket(int n) {
        // For example, 0 or 1 gives 1, 5 gives 8 and 64 stays 64; any count above 2^20 gives 2^20.
        int b = 1;
        while (b < n && b < (1 << 20)) b <<= 1;
        return b;
    }

    /** Read one entry's bytes, bounded by {@code maxBytes} and by the shared
     *  {@code budget} (removed from it). Null when the budget is spent or the
     *  entry is absent, too large or unreadable. */
    private static byte[] read(ZipFile zip, String entry, long maxBytes, long[] budget) {
        // A spent budget returns early, before the entry is even looked up.
        if (budget[0] <= 0) return null;
        try {
            ZipEntry e = zip.getEntry(entry);
            if (e == null) return null;
            long size = e.getSize();
            // An unknown declared size (-1) passes this check, but the readNBytes limit below
            // still bounds the read.
            if (size > maxBytes) return null;
            // For example, with 300 KiB left in the budget, a read capped at 512 KiB returns at
            // most 300 KiB, which may be only the start of the entry.
            long limit = Math.min(maxBytes, budget[0]);
            try (InputStream in = zip.getInputStream(e)) {
                byte[] data = in.readNBytes((int) limit);
                // Only bytes actually read are charged. Since the limit never exceeds the budget,
                // the budget can reach zero but never goes negative.
                budget[0] -= data.length;
                return data;
            }
        } catch (IOException | RuntimeException ignored) {
            // entry unreadable — contributes no signal
            return null;
        }
    }

    /** 16 hex chars of SHA-256. */
    private static String hex16(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(16);
            // Only the first 8 digest bytes are used, giving 16 lowercase hex chars.
            for (int i = 0; i < 8; i++) {
                sb.append(Character.forDigit((d[i] >> 4) & 0xf, 16));
                sb.append(Character.forDigit(d[i] & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fingerprinter treats an empty id as not computed, so the result is then not cached.
            return "";
        }
    }
}
