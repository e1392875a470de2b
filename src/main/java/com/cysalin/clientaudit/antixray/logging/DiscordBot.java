/*
 * A small Discord bot client. The gateway WebSocket (asked from GET /gateway/bot) identifies with
 * intents 0, keeps the heartbeat, resumes or reconnects when the socket drops, carries presence
 * updates, and hands the d object of every INTERACTION_CREATE dispatch to the callback. Messages
 * and interaction replies go over REST with "Authorization: Bot <token>". The API base comes from
 * the system property xshield.discordApi, Discord's own v10 API by default.
 */
package com.cysalin.clientaudit.antixray.logging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DiscordBot {

    private final String token;
    private final Consumer<JsonObject> onInteraction;
    private final String api = System.getProperty("xshield.discordApi", "https://discord.com/api/v10")
            .replaceAll("/+$", "");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /** One daemon thread runs connects, reconnects and heartbeats, so they never overlap. */
    private final ScheduledExecutorService gateway = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "XShield-Gateway");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean running;
    /** The live socket; callbacks from any other (older) socket are ignored. */
    private volatile WebSocket ws;
    private ScheduledFuture<?> heartbeat;
    /** Cleared by each heartbeat and set by its ACK: a heartbeat that finds it clear means a dead link. */
    private volatile boolean acked = true;
    /** Last dispatch sequence number, null before the first; both it and the session allow a resume. */
    private volatile Long seq;
    private volatile String sessionId, resumeUrl;
    /** Kept so the line survives reconnects: it is sent again after every READY. */
    private volatile String presence;
    private int failures;
    private final StringBuilder partial = new StringBuilder();

    public DiscordBot(String token, Consumer<JsonObject> onInteraction) {
        this.token = token;
        this.onInteraction = onInteraction;
    }

    /** Returns at once; the gateway connects on its own thread. */
    public void start() {
        running = true;
        gateway.execute(this::connect);
    }

    public void stop() {
        running = false;
        WebSocket s = ws;
        ws = null;
        // Code 1000 ends the session on Discord's side, so the bot goes offline at once.
        if (s != null) {
            try { s.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown").get(2, TimeUnit.SECONDS); }
            catch (Exception ignored) {}
        }
        gateway.shutdownNow();
    }

    public void updatePresence(String text) {
        presence = text.length() > 128 ? text.substring(0, 128) : text;
        sendPresence();
    }

    /** The id of the posted message, or null when nothing was posted. */
    public String sendMessage(String channelId, JsonObject body) {
        HttpResponse<String> res = rest("POST", "/channels/" + channelId + "/messages", body);
        return res == null ? null : JsonParser.parseString(res.body()).getAsJsonObject().get("id").getAsString();
    }

    public void editMessage(String channelId, String messageId, JsonObject body) {
        rest("PATCH", "/channels/" + channelId + "/messages/" + messageId, body);
    }

    public void deleteMessage(String channelId, String messageId) {
        rest("DELETE", "/channels/" + channelId + "/messages/" + messageId, null);
    }

    /** Answers a click with a channel message (callback type 4). */
    public void respondInteraction(String interactionId, String interactionToken, String content) {
        JsonObject data = new JsonObject();
        data.addProperty("content", content.length() > 2000 ? content.substring(0, 1999) + "…" : content);
        JsonObject body = new JsonObject();
        body.addProperty("type", 4);
        body.add("data", data);
        rest("POST", "/interactions/" + interactionId + "/" + interactionToken + "/callback", body);
    }

    // ── REST ──────────────────────────────────────────────────────────────────

    /** The response on a 2xx, otherwise null after one console line. A 429 waits and retries. */
    private HttpResponse<String> rest(String method, String path, JsonObject body) {
        try {
            for (int attempt = 0; ; attempt++) {
                HttpRequest req = HttpRequest.newBuilder(URI.create(api + path))
                        .header("Authorization", "Bot " + token)
                        .header("User-Agent", "DiscordBot (X-SHIELD, 1.0)")
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(15))
                        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();
                HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() / 100 == 2) return res;
                if (res.statusCode() == 429 && attempt < 2) {
                    // retry_after is in seconds, fractional; capped so a click handler never
                    // hangs for long.
                    double wait = JsonParser.parseString(res.body()).getAsJsonObject().get("retry_after").getAsDouble();
                    Thread.sleep((long) (Math.min(wait, 10) * 1000) + 50);
                    continue;
                }
                System.err.println("[X-SHIELD] Discord " + method + " " + path.replaceAll("/[^/]{40,}/", "/…/")
                        + " failed: HTTP " + res.statusCode() + " " + res.body());
                return null;
            }
        } catch (Exception e) {
            System.err.println("[X-SHIELD] Discord " + method + " failed: " + e);
            return null;
        }
    }

    // ── Gateway ───────────────────────────────────────────────────────────────

    private void connect() {
        if (!running) return;
        try {
            // A resume goes to the URL READY named; a fresh session asks the API each time.
            String url = sessionId != null && resumeUrl != null ? resumeUrl
                    : JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(api + "/gateway/bot"))
                            .header("Authorization", "Bot " + token).timeout(Duration.ofSeconds(15)).build(),
                            HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("url").getAsString();
            ws = http.newWebSocketBuilder().buildAsync(URI.create(url + "/?v=10&encoding=json"), new Listener())
                    .get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("[X-SHIELD] Discord gateway connect failed: " + e);
            // The resume host may be gone; the next try asks the API again and still resumes.
            resumeUrl = null;
            reconnectLater(null);
        }
    }

    /** Drops the given socket (only if it is still the live one) and connects again after a backoff. */
    private void reconnectLater(WebSocket dead) {
        if (dead != null) {
            if (dead != ws) return;
            ws = null;
            dead.abort();
        }
        if (heartbeat != null) heartbeat.cancel(false);
        if (!running) return;
        // 1, 2, 4 … 60 seconds; reset by READY or RESUMED.
        long delay = Math.min(60, 1L << Math.min(failures++, 6));
        try { gateway.schedule(this::connect, delay, TimeUnit.SECONDS); } catch (Exception ignored) {}
    }

    private void send(WebSocket s, int op, JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        o.add("d", d);
        // The JDK socket refuses a send while another is pending, so sends are serialised here.
        synchronized (this) {
            try { s.sendText(o.toString(), true).get(10, TimeUnit.SECONDS); }
            catch (Exception e) { System.err.println("[X-SHIELD] Discord gateway send failed: " + e); }
        }
    }

    private void sendPresence() {
        WebSocket s = ws;
        if (s == null || presence == null || sessionId == null) return;
        JsonObject activity = new JsonObject();
        // Type 4 is a custom status: the line shows as written, with no "Playing" in front.
        activity.addProperty("type", 4);
        activity.addProperty("name", "Custom Status");
        activity.addProperty("state", presence);
        JsonArray activities = new JsonArray();
        activities.add(activity);
        JsonObject d = new JsonObject();
        d.add("since", null);
        d.add("activities", activities);
        d.addProperty("status", "online");
        d.addProperty("afk", false);
        send(s, 3, d);
    }

    private void onPayload(WebSocket s, JsonObject p) {
        int op = p.get("op").getAsInt();
        switch (op) {
            case 10 -> { // HELLO
                long interval = p.getAsJsonObject("d").get("heartbeat_interval").getAsLong();
                acked = true;
                if (heartbeat != null) heartbeat.cancel(false);
                heartbeat = gateway.scheduleAtFixedRate(() -> beat(s), (long) (interval * Math.random()),
                        interval, TimeUnit.MILLISECONDS);
                JsonObject d = new JsonObject();
                d.addProperty("token", token);
                if (sessionId != null) {
                    d.addProperty("session_id", sessionId);
                    d.addProperty("seq", seq);
                    send(s, 6, d); // RESUME
                } else {
                    d.addProperty("intents", 0); // button clicks arrive without any intent
                    JsonObject props = new JsonObject();
                    props.addProperty("os", System.getProperty("os.name"));
                    props.addProperty("browser", "X-SHIELD");
                    props.addProperty("device", "X-SHIELD");
                    d.add("properties", props);
                    send(s, 2, d); // IDENTIFY
                }
            }
            case 11 -> acked = true;
            case 1 -> send(s, 1, seqJson());
            case 7 -> reconnectLater(s); // RECONNECT: resume on a new socket
            case 9 -> { // INVALID_SESSION: d says whether a resume may still work
                if (!p.get("d").getAsBoolean()) { sessionId = null; seq = null; }
                reconnectLater(s);
            }
            case 0 -> {
                if (p.has("s") && !p.get("s").isJsonNull()) seq = p.get("s").getAsLong();
                String t = p.get("t").getAsString();
                JsonObject d = p.get("d").isJsonObject() ? p.getAsJsonObject("d") : new JsonObject();
                if ("READY".equals(t)) {
                    sessionId = d.get("session_id").getAsString();
                    resumeUrl = d.has("resume_gateway_url") ? d.get("resume_gateway_url").getAsString() : null;
                    failures = 0;
                    System.out.println("[X-SHIELD] Discord bot connected as "
                            + d.getAsJsonObject("user").get("username").getAsString() + ".");
                    sendPresence();
                } else if ("RESUMED".equals(t)) {
                    failures = 0;
                } else if ("INTERACTION_CREATE".equals(t)) {
                    // Off the socket thread: the handler makes blocking REST calls.
                    Thread.ofVirtual().start(() -> {
                        try { onInteraction.accept(d); }
                        catch (Throwable e) { System.err.println("[X-SHIELD] Discord interaction failed: " + e); }
                    });
                }
            }
            default -> {}
        }
    }

    private void beat(WebSocket s) {
        // No ACK since the last beat: the link is a zombie, so drop it and resume.
        if (!acked) { reconnectLater(s); return; }
        acked = false;
        send(s, 1, seqJson());
    }

    private JsonElement seqJson() {
        Long n = seq;
        return n == null ? JsonNull.INSTANCE : new JsonPrimitive(n);
    }

    private final class Listener implements WebSocket.Listener {
        @Override
        public CompletionStage<?> onText(WebSocket s, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                String text = partial.toString();
                partial.setLength(0);
                // Payloads are handled on the gateway thread, in order, with the heartbeat.
                try { gateway.execute(() -> {
                    try { onPayload(s, JsonParser.parseString(text).getAsJsonObject()); }
                    catch (Exception e) { System.err.println("[X-SHIELD] Discord gateway payload failed: " + e); }
                }); } catch (Exception ignored) {}
            }
            s.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket s, int code, String reason) {
            // 4004 bad token and 4010-4014 bad intents or shard setup: retrying cannot help.
            if (code == 4004 || (code >= 4010 && code <= 4014)) {
                System.err.println("[X-SHIELD] Discord gateway refused the bot: " + code + " " + reason);
                running = false;
            }
            // These codes end the session, so the next connect identifies afresh.
            if (code == 4007 || code == 4009) sessionId = null;
            try { gateway.execute(() -> reconnectLater(s)); } catch (Exception ignored) {}
            return null;
        }

        @Override
        public void onError(WebSocket s, Throwable error) {
            try { gateway.execute(() -> reconnectLater(s)); } catch (Exception ignored) {}
        }
    }
}
