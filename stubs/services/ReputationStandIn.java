/*
 * Stand-in for the Modrinth and CurseForge APIs, on loopback. It answers the four calls the mod's
 * reputation lookup makes from a catalogue file of projects and their files, and prints each
 * request it answers:
 *   POST /v2/version_files   {"hashes":[sha1...],"algorithm":"sha1"} -> {sha1: {project_id, name}}
 *                            for each requested hash the catalogue knows on Modrinth
 *   GET  /v2/projects?ids=[...]  -> [{id, slug, title, description}] (ids or slugs, as Modrinth)
 *   POST /v1/fingerprints    {"fingerprints":[n...]} -> {"data":{"exactMatches":[{id, file:
 *                            {displayName, fileFingerprint}}]}} for each known CurseForge file
 *   POST /v1/mods            {"modIds":[n...]} -> {"data":[{id, name, slug, summary}]}
 * CurseForge calls without an x-api-key header get 403. With a requests-per-minute limit, requests
 * past it in a rolling minute get 429 with Retry-After, as the real APIs' rate limits do.
 *
 *   java -cp <classpath> services.ReputationStandIn <port> <catalogue.json> [requestsPerMinute]
 *
 * Catalogue: {"projects": [{"platform": "modrinth" | "curseforge", "id": "AbCd1234" | 238222,
 *   "slug": "...", "title": "...", "description": "...",
 *   "files": [{"name": "Mod 1.0", "sha1": "<40 hex>", "fingerprint": 123456789}]}]}
 * A file's name defaults to the project title; Modrinth matches sha1, CurseForge the fingerprint.
 */
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class ReputationStandIn implements AutoCloseable {

    private final List<JsonObject> projects = new ArrayList<>();
    private final int perMinute;
    private final Deque<Long> recent = new ArrayDeque<>();
    private final HttpServer http;

    public ReputationStandIn(int port, Path catalogue, int perMinute) throws Exception {
        for (JsonElement p : JsonParser.parseString(Files.readString(catalogue)).getAsJsonObject()
                .getAsJsonArray("projects")) projects.add(p.getAsJsonObject());
        this.perMinute = perMinute;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ReputationStandIn <port> <catalogue.json> [requestsPerMinute]");
            System.exit(2);
        }
        ReputationStandIn s = new ReputationStandIn(Integer.parseInt(args[0]), Path.of(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Modrinth/CurseForge stand-in on " + s.apiUrl() + " with "
                + s.projects.size() + " project(s)");
    }

    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    @Override
    public void close() { http.stop(0); }

    private void handle(HttpExchange ex) {
        try (ex) {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            long retryAfter = takeSlot();
            if (retryAfter > 0) {
                ex.getResponseHeaders().set("Retry-After", Long.toString(retryAfter));
                reply(ex, 429, route, "rate limited", null);
                return;
            }
            boolean curseForge = route.startsWith("POST /v1/");
            String key = ex.getRequestHeaders().getFirst("x-api-key");
            // Any non-blank key passes here, while CurseForge rejects a key it does not recognise
            // with 403.
            if (curseForge && (key == null || key.isBlank())) {
                reply(ex, 403, route, "no x-api-key", null);
                return;
            }
            JsonObject out = new JsonObject();
            JsonArray list = new JsonArray();
            switch (route) {
                case "POST /v2/version_files" -> {
                    JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                    // Only sha1 is accepted; Modrinth also accepts sha512.
                    if (!"sha1".equals(req.has("algorithm") ? req.get("algorithm").getAsString() : "")) {
                        reply(ex, 400, route, "only algorithm sha1 is catalogued", null);
                        return;
                    }
                    for (JsonElement h : req.getAsJsonArray("hashes")) {
                        for (JsonObject p : of("modrinth")) for (JsonObject f : files(p)) {
                            if (!h.getAsString().equalsIgnoreCase(str(f, "sha1"))) continue;
                            // Each match carries just project_id and name, where Modrinth returns
                            // a full version object.
                            JsonObject v = new JsonObject();
                            v.addProperty("project_id", str(p, "id"));
                            v.addProperty("name", f.has("name") ? str(f, "name") : str(p, "title"));
                            out.add(h.getAsString(), v);
                        }
                    }
                    reply(ex, 200, route, req.getAsJsonArray("hashes").size() + " hash(es), "
                            + out.size() + " known", out);
                }
                case "GET /v2/projects" -> {
                    String q = ex.getRequestURI().getRawQuery();
                    String ids = q == null || !q.startsWith("ids=") ? null
                            : URLDecoder.decode(q.substring(4), StandardCharsets.UTF_8);
                    if (ids == null) { reply(ex, 400, route, "ids missing", null); return; }
                    for (JsonElement id : JsonParser.parseString(ids).getAsJsonArray()) {
                        for (JsonObject p : of("modrinth")) {
                            if (!id.getAsString().equals(str(p, "id")) && !id.getAsString().equals(str(p, "slug"))) continue;
                            JsonObject o = new JsonObject();
                            // Only these four fields are returned, unlike Modrinth's full project
                            // objects.
                            for (String k : List.of("id", "slug", "title", "description")) o.addProperty(k, str(p, k));
                            list.add(o);
                        }
                    }
                    reply(ex, 200, route, ids + " -> " + list.size() + " project(s)", list);
                }
                case "POST /v1/fingerprints" -> {
                    JsonArray fps = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("fingerprints");
                    for (JsonElement fp : fps) {
                        for (JsonObject p : of("curseforge")) for (JsonObject f : files(p)) {
                            if (!f.has("fingerprint") || f.get("fingerprint").getAsLong() != fp.getAsLong()) continue;
                            JsonObject file = new JsonObject();
                            file.addProperty("displayName", f.has("name") ? str(f, "name") : str(p, "title"));
                            file.addProperty("fileFingerprint", fp.getAsLong());
                            JsonObject match = new JsonObject();
                            match.addProperty("id", p.get("id").getAsLong());
                            match.add("file", file);
                            list.add(match);
                        }
                    }
                    // Only exactMatches is filled, whereas CurseForge's result also has fields
                    // such as exactFingerprints, partialMatches and unmatchedFingerprints.
                    JsonObject data = new JsonObject();
                    data.add("exactMatches", list);
                    out.add("data", data);
                    reply(ex, 200, route, fps.size() + " fingerprint(s), " + list.size() + " exact match(es)", out);
                }
                case "POST /v1/mods" -> {
                    JsonArray ids = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("modIds");
                    for (JsonElement id : ids) {
                        for (JsonObject p : of("curseforge")) {
                            if (p.get("id").getAsLong() != id.getAsLong()) continue;
                            JsonObject o = new JsonObject();
                            o.addProperty("id", p.get("id").getAsLong());
                            o.addProperty("name", str(p, "title"));
                            o.addProperty("slug", str(p, "slug"));
                            o.addProperty("summary", str(p, "description"));
                            list.add(o);
                        }
                    }
                    out.add("data", list);
                    reply(ex, 200, route, ids + " -> " + list.size() + " mod(s)", out);
                }
                default -> reply(ex, 404, route, "no such endpoint", null);
            }
        } catch (Exception e) {
            System.out.println("stand-in: request failed: " + e);
        }
    }

    /** Seconds until a slot frees when the rolling minute is full, else 0 after taking a slot. */
    private synchronized long takeSlot() {
        if (perMinute <= 0) return 0;
        long now = System.currentTimeMillis();
        while (!recent.isEmpty() && now - recent.peekFirst() >= 60_000L) recent.pollFirst();
        if (recent.size() >= perMinute) return Math.max(1, (60_000L - (now - recent.peekFirst()) + 999) / 1000);
        recent.addLast(now);
        return 0;
    }

    private List<JsonObject> of(String platform) {
        return projects.stream().filter(p -> platform.equalsIgnoreCase(str(p, "platform"))).toList();
    }

    private static List<JsonObject> files(JsonObject project) {
        List<JsonObject> out = new ArrayList<>();
        if (project.has("files")) project.getAsJsonArray("files").forEach(f -> out.add(f.getAsJsonObject()));
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private void reply(HttpExchange ex, int status, String route, String note, JsonElement body) throws Exception {
        System.out.println("stand-in: " + route + " -> " + status + " (" + note + ")");
        byte[] bytes = (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (perMinute > 0) {
            synchronized (this) {
                // One counter covers both APIs here, and only the Remaining header is set, while
                // Modrinth also sends X-Ratelimit-Limit and X-Ratelimit-Reset.
                ex.getResponseHeaders().set("X-Ratelimit-Remaining", Integer.toString(Math.max(0, perMinute - recent.size())));
            }
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
