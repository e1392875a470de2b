/*
 * Works out where scanned mod files come from by looking up their hashes on Modrinth and
 * CurseForge, and records one verdict per file in ReputationCache, keyed by SHA-256. resolveAsync
 * runs the whole pass as a background task under a single lock. It picks files with no cache
 * entry, asks Modrinth by SHA-1, and asks CurseForge by its fingerprint only for files Modrinth
 * left unresolved. It can then screen the resolved projects' metadata, marks the rest unknown and
 * saves the cache. Each later step reads cache entries written by the earlier ones, so the order
 * of these calls matters.
 */
package com.cysalin.clientaudit.reputation;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.cysalin.clientaudit.scan.FileFingerprint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Orchestrates batch reputation lookups against Modrinth and CurseForge.
 *
 * <p>Flow:
 * <ol>
 *   <li>Separate files into cached (known verdict) and uncached (need query).</li>
 *   <li>For uncached files: query Modrinth {@code version_files} with SHA-1s.</li>
 *   <li>Query CurseForge {@code /v1/fingerprints} with CurseForge fingerprints.</li>
 *   <li>Store all results in {@link ReputationCache}.</li>
 * </ol>
 */
public final class ReputationService {

    private ReputationService() {}

    /**
     * One client is shared by every request, so the 10-second connect timeout applies to all of
     * them, and each request adds its own 20-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * The user agent is read from config on every request rather than kept in a field, so a
     * changed setting applies to the next request.
     */
    private static String ua() { return AntiXrayConfig.getUserAgent(); }

    /** API base URLs; a system property points them elsewhere, e.g. at a local stand-in. */
    private static final String MODRINTH_API = System.getProperty("xshield.modrinthApi", "https://api.modrinth.com");
    private static final String CURSEFORGE_API = System.getProperty("xshield.curseforgeApi", "https://api.curseforge.com");

    /**
     * Serialises whole lookup passes, so a second call partitions only after the first has written
     * its entries and does not query the same files again.
     */
    private static final ReentrantLock LOOKUP_LOCK = new ReentrantLock();

    // Batch size limits
    private static final int MODRINTH_BATCH = 500;
    /**
     * For example, 1,200 hashed files give Modrinth requests of 500, 500 and 200 and CurseForge
     * requests of 1,000 and 200.
     */
    private static final int CURSEFORGE_BATCH = 1000;

    /**
     * Resolve reputation for all given fingerprints. Runs on a background thread.
     * Only queries files not already in the cache.
     */
    public static CompletableFuture<Void> resolveAsync(List<FileFingerprint> entries) {
        // When disabled, no task is scheduled and the cache is left untouched, but callers still
        // get a completed future they can chain on.
        if (!AntiXrayConfig.isEnabled()) {
            return CompletableFuture.completedFuture(null);
        }

        // runAsync without an executor runs on the common ForkJoinPool.
        return CompletableFuture.runAsync(() -> {
            LOOKUP_LOCK.lock();
            try {
                // Partition into cached vs uncached
                List<FileFingerprint> uncached = new ArrayList<>();
                for (FileFingerprint f : entries) {
                    // Any entry counts as cached, including an unknown one, so files once marked
                    // unknown are not queried again.
                    if (ReputationCache.get(f.sha256()) == null) {
                        uncached.add(f);
                    }
                }

                // Returning here still runs the finally block and releases the lock, and it skips
                // the save because nothing changed.
                if (uncached.isEmpty()) return;

                // Query Modrinth
                if (AntiXrayConfig.isModrinthEnabled()) {
                    queryModrinth(uncached);
                }

                // Query CurseForge
                if (AntiXrayConfig.isCurseForgeEnabled()) {
                    queryCurseForge(uncached);
                }

                // Platform screening for files that resolved to a known project
                if (AntiXrayConfig.isPlatformScreeningEnabled()) {
                    // This step runs after both lookups, so it sees every project id they stored
                    // during this pass.
                    screenKnownFiles(uncached);
                }

                // Mark remaining unknowns in the cache
                for (FileFingerprint f : uncached) {
                    // Anything no lookup resolved becomes unknown, including files whose batch
                    // failed or was skipped, so later calls treat them as cached.
                    if (ReputationCache.get(f.sha256()) == null) {
                        ReputationCache.put(f.sha256(), ReputationCache.Entry.unknown());
                    }
                }

                // The cache is saved once per pass, after all puts.
                ReputationCache.save();

            } catch (Throwable t) {
                // Catching Throwable means the returned future always completes normally, so
                // failures show up only on stderr.
                System.err.println("[X-SHIELD] Reputation lookup failed: " + t.getMessage());
            } finally {
                LOOKUP_LOCK.unlock();
            }
        });
    }

    /**
     * Screen files that already have a known origin (from Modrinth or CurseForge)
     * against the platform screening rules, flagging files whose project itself
     * looks inappropriate.
     */
    private static void screenKnownFiles(List<FileFingerprint> files) {
        // Group by project id so we only query each project once
        Map<String, List<FileFingerprint>> byModrinthProject = new HashMap<>();
        // Grouping by project means several files of one project share a single request and a
        // single verdict.
        Map<String, List<FileFingerprint>> byCurseForgeProject = new HashMap<>();

        for (FileFingerprint f : files) {
            ReputationCache.Entry e = ReputationCache.get(f.sha256());
            // Unknown entries and entries with no project id cannot be screened, so they are
            // skipped.
            if (e == null || !e.known() || e.projectId().isEmpty()) continue;

            if ("modrinth".equals(e.platform())) {
                byModrinthProject.computeIfAbsent(e.projectId(), k -> new ArrayList<>()).add(f);
            } else if ("curseforge".equals(e.platform())) {
                byCurseForgeProject.computeIfAbsent(e.projectId(), k -> new ArrayList<>()).add(f);
            }
        }

        if (!byModrinthProject.isEmpty()) {
            screenModrinthProjects(byModrinthProject);
        }
        if (!byCurseForgeProject.isEmpty()) {
            screenCurseForgeProjects(byCurseForgeProject);
        }
    }

    private static void screenModrinthProjects(Map<String, List<FileFingerprint>> byProject) {
        List<String> ids = new ArrayList<>(byProject.keySet());
        // Query projects in batches of 100
        for (int i = 0; i < ids.size(); i += 100) {
            // The batch size is 100 ids per request, so 250 ids give requests for positions 0–99,
            // 100–199 and 200–249.
            List<String> batch = ids.subList(i, Math.min(i + 100, ids.size()));
            JsonArray arr = new JsonArray();
            batch.forEach(arr::add);
            // The ids go as a JSON array text, URL-encoded into a single query parameter.
            String query = URLEncoder.encode(arr.toString(), StandardCharsets.UTF_8);

            try {
                Optional<HttpResponse<String>> maybe = ApiThrottle.send(HTTP, HttpRequest.newBuilder()
                                .uri(URI.create(MODRINTH_API + "/v2/projects?ids=" + query))
                                .header("User-Agent", ua())
                                .timeout(Duration.ofSeconds(20))
                                .GET()
                                .build(), "Modrinth");
                // An empty result from ApiThrottle.send or a non-200 status drops only this batch,
                // and the loop moves on to the next.
                if (maybe.isEmpty()) continue;
                HttpResponse<String> res = maybe.get();
                if (res.statusCode() != 200) continue;
                for (JsonElement el : JsonParser.parseString(res.body()).getAsJsonArray()) {
                    JsonObject project = el.getAsJsonObject();
                    String id = optString(project, "id");
                    String title = optString(project, "title");
                    String slug = optString(project, "slug");
                    String desc = optString(project, "description");
                    // The map lookup returns null when the response carries an id that was not
                    // requested, and applyVerdict then does nothing.
                    applyVerdict(byProject.get(id), title, desc, slug, "modrinth");
                }
            } catch (Exception e) {
                System.err.println("[X-SHIELD] Modrinth project lookup error: " + e.getMessage());
            }
        }
    }

    private static void screenCurseForgeProjects(Map<String, List<FileFingerprint>> byProject) {
        String apiKey = AntiXrayConfig.getCurseForgeApiKey();
        // Without an API key, CurseForge screening is skipped entirely.
        if (apiKey.isEmpty()) return;

        List<String> ids = new ArrayList<>(byProject.keySet());
        // Query mods in batches of 200; non-numeric ids are skipped
        for (int i = 0; i < ids.size(); i += 200) {
            List<String> batch = ids.subList(i, Math.min(i + 200, ids.size()));
            JsonArray modIds = new JsonArray();
            for (String id : batch) {
                // Ids that are not numeric are dropped, so a batch of "123" and "abc" sends [123],
                // and a batch with none left sends no request.
                try { modIds.add(Long.parseLong(id)); } catch (NumberFormatException ignored) {}
            }
            if (modIds.isEmpty()) continue;

            JsonObject body = new JsonObject();
            body.add("modIds", modIds);

            try {
                Optional<HttpResponse<String>> maybe = ApiThrottle.send(HTTP, HttpRequest.newBuilder()
                                .uri(URI.create(CURSEFORGE_API + "/v1/mods"))
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json")
                                .header("x-api-key", apiKey)
                                .header("User-Agent", ua())
                                .timeout(Duration.ofSeconds(20))
                                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                                .build(), "CurseForge");
                if (maybe.isEmpty()) continue;
                HttpResponse<String> res = maybe.get();
                if (res.statusCode() != 200) continue;
                JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
                if (!root.has("data")) continue;
                for (JsonElement el : root.getAsJsonArray("data")) {
                    JsonObject mod = el.getAsJsonObject();
                    // The id is read as a string so that it matches the map keys, which
                    // queryCurseForge stored with String.valueOf(modId); for example, the number
                    // 123 becomes "123".
                    String id = mod.has("id") ? mod.get("id").getAsString() : "";
                    String name = optString(mod, "name");
                    String slug = optString(mod, "slug");
                    String summary = optString(mod, "summary");
                    applyVerdict(byProject.get(id), name, summary, slug, "curseforge");
                }
            } catch (Exception e) {
                System.err.println("[X-SHIELD] CurseForge project lookup error: " + e.getMessage());
            }
        }
    }

    private static void applyVerdict(List<FileFingerprint> affected, String title, String description,
                                     String slug, String platform) {
        if (affected == null || affected.isEmpty()) return;
        // The project's title, description and slug are screened once. If the verdict is
        // suspicious, each affected file's entry is replaced with a flagged copy carrying the
        // evidence, and files with no entry are skipped rather than created.
        PlatformScreening.Verdict verdict = PlatformScreening.screen(title, description, slug);
        if (!verdict.suspicious()) return;
        for (FileFingerprint f : affected) {
            ReputationCache.Entry e = ReputationCache.get(f.sha256());
            if (e == null) continue;
            ReputationCache.put(f.sha256(), e.flagged(verdict.evidence()));
        }
        // The log line is written once per flagged project, not once per file.
        System.out.println("[X-SHIELD] Platform screening flagged \"" + title
                + "\" on " + platform + " (" + verdict.matchedKeyword() + ")");
    }

    /**
     * Only files with a SHA-1 are sent to Modrinth. The others stay uncached here and are left to
     * CurseForge or the final unknown pass.
     */
    private static void queryModrinth(List<FileFingerprint> files) {
        // Filter to only files with SHA-1
        List<FileFingerprint> withSha1 = files.stream()
                .filter(f -> f.sha1() != null && !f.sha1().isEmpty())
                .toList();

        for (int i = 0; i < withSha1.size(); i += MODRINTH_BATCH) {
            List<FileFingerprint> batch = withSha1.subList(i, Math.min(i + MODRINTH_BATCH, withSha1.size()));
            JsonArray hashes = new JsonArray();
            for (FileFingerprint f : batch) hashes.add(f.sha1());

            JsonObject body = new JsonObject();
            body.add("hashes", hashes);
            // This tells the endpoint that the hashes are SHA-1 values, matching the hashes sent.
            body.addProperty("algorithm", "sha1");

            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(MODRINTH_API + "/v2/version_files"))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", ua())
                        .timeout(Duration.ofSeconds(20))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                Optional<HttpResponse<String>> maybe = ApiThrottle.send(HTTP, req, "Modrinth");
                if (maybe.isEmpty()) continue;
                HttpResponse<String> res = maybe.get();

                if (res.statusCode() != 200) {
                    continue;
                }

                // Response: { "<sha1>": { project_id, name, ... }, ... }
                JsonObject found = JsonParser.parseString(res.body()).getAsJsonObject();
                for (FileFingerprint f : batch) {
                    // The response is keyed by the hash sent, and a missing key means no match, so
                    // that file stays uncached.
                    JsonElement hit = found.get(f.sha1());
                    if (hit != null && hit.isJsonObject()) {
                        JsonObject version = hit.getAsJsonObject();
                        String projectId = optString(version, "project_id");
                        String name = optString(version, "name");
                        // The platform tag "modrinth" is the exact string screenKnownFiles groups
                        // by, and the stored project id is what it later sends to the projects
                        // endpoint.
                        ReputationCache.put(f.sha256(),
                                ReputationCache.Entry.known(name,
                                        "https://modrinth.com/project/" + projectId,
                                        "modrinth",
                                        projectId));
                    }
                }
            } catch (Exception e) {
                System.err.println("[X-SHIELD] Modrinth lookup error: " + e.getMessage());
            }
        }
    }

    private static void queryCurseForge(List<FileFingerprint> files) {
        String apiKey = AntiXrayConfig.getCurseForgeApiKey();
        // Without an API key, no CurseForge lookup happens, and these files fall through to the
        // unknown pass.
        if (apiKey.isEmpty()) return;

        // Filter to files not yet resolved by Modrinth
        List<FileFingerprint> withFp = files.stream()
                .filter(f -> f.cfFingerprint() != 0)
                .filter(f -> ReputationCache.get(f.sha256()) == null)
                .toList();

        for (int i = 0; i < withFp.size(); i += CURSEFORGE_BATCH) {
            List<FileFingerprint> batch = withFp.subList(i, Math.min(i + CURSEFORGE_BATCH, withFp.size()));
            JsonArray fps = new JsonArray();
            for (FileFingerprint f : batch) fps.add(f.cfFingerprint());

            JsonObject body = new JsonObject();
            body.add("fingerprints", fps);

            try {
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(CURSEFORGE_API + "/v1/fingerprints"))
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .header("x-api-key", apiKey)
                        .header("User-Agent", ua())
                        .timeout(Duration.ofSeconds(20))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                Optional<HttpResponse<String>> maybe = ApiThrottle.send(HTTP, req, "CurseForge");
                if (maybe.isEmpty()) continue;
                HttpResponse<String> res = maybe.get();

                if (res.statusCode() != 200) {
                    continue;
                }

                // Response: { "data": { "exactMatches": [ { "file": {...}, "id": <modId> } ] } }
                JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
                JsonObject data = root.getAsJsonObject("data");
                if (data == null || !data.has("exactMatches")) continue;

                for (JsonElement el : data.getAsJsonArray("exactMatches")) {
                    JsonObject match = el.getAsJsonObject();
                    JsonObject file = match.getAsJsonObject("file");
                    if (file == null) continue;
                    // A missing fingerprint reads as 0, and because inputs with 0 were filtered
                    // out, such a match attaches to no file.
                    long fp = file.has("fileFingerprint") ? file.get("fileFingerprint").getAsLong() : 0;
                    // A missing mod id reads as 0, which is then stored as project id "0".
                    long modId = match.has("id") ? match.get("id").getAsLong() : 0;
                    String name = optString(file, "displayName");

                    // Find matching input files
                    for (FileFingerprint f : batch) {
                        if (f.cfFingerprint() == fp) {
                            ReputationCache.put(f.sha256(),
                                    ReputationCache.Entry.known(name,
                                            "https://www.curseforge.com/projects/" + modId,
                                            "curseforge",
                                            String.valueOf(modId)));
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("[X-SHIELD] CurseForge lookup error: " + e.getMessage());
            }
        }
    }

    private static String optString(JsonObject o, String key) {
        // Returns "" for a null object, a missing key or a JSON null, so callers never see null; a
        // value that is an object or array makes getAsString throw, and the caller's catch then
        // drops that batch.
        return (o != null && o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : "";
    }
}
