/*
 * Stand-in for Discord's API, gateway and webhooks, on loopback. It keeps channels and their
 * messages in memory and serves what the bot and the webhook fallback call: GET /gateway/bot,
 * message create/edit/delete under /channels/{id}/messages, interaction callbacks, one webhook
 * (its URL is printed at start), and a gateway WebSocket with HELLO, heartbeat ACK, IDENTIFY to
 * READY, RESUME, and presence updates. Every REST call but the webhook must carry
 * "Authorization: Bot <token>" with the token it was started with. It prints each message, edit,
 * delete, presence, interaction reply and webhook post. A line "click <messageId> <customId>
 * [value...]" on standard input sends that button or select click to the bot as INTERACTION_CREATE.
 *
 *   java -cp <classpath> services.DiscordStandIn <port> <botToken>
 */
package services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DiscordStandIn implements AutoCloseable {

    /** Everything printed, in order, so a test can read what arrived. */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    /** channel id -> message id -> message. */
    public final Map<String, Map<String, JsonObject>> channels = new ConcurrentHashMap<>();
    /** Open interactions: id -> token; a callback removes its entry, so each is answered once. */
    private final Map<String, String> interactions = new ConcurrentHashMap<>();
    private final String token;
    private final AtomicLong ids = new AtomicLong(1_200_000_000_000_000_000L);
    private final String webhookPath = "/webhooks/" + id() + "/" + random();
    private final AtomicLong seq = new AtomicLong();
    private final HttpServer http;
    private final Gateway gateway;
    /** The connection that identified; clicks go to it. */
    private volatile WebSocket bot;
    private volatile String sessionId;

    public DiscordStandIn(int port, String token) throws Exception {
        this.token = token;
        gateway = new Gateway();
        gateway.setReuseAddr(true);
        gateway.start();
        gateway.started.await();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.createContext("/", this::handle);
        http.start();
    }

    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public String webhookUrl() { return apiUrl() + webhookPath; }

    public boolean botConnected() { return bot != null; }

    @Override
    public void close() throws Exception {
        http.stop(1); // lets a request in flight finish
        gateway.stop(500);
    }

    private void say(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private String id() { return Long.toString(ids.incrementAndGet()); }

    private static String random() { return UUID.randomUUID().toString().replace("-", ""); }

    // ── REST ──────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().split("/"); // "", "channels", "42", "messages", …
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().equals(webhookPath) && method.equals("POST")) {
                // Webhook posts are neither checked against the size limits nor stored here, while
                // Discord applies the same message limits to webhooks and creates a real message.
                say("webhook post" + describe(JsonParser.parseString(body).getAsJsonObject()));
                reply(ex, 204, null);
                return;
            }
            if (!("Bot " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, error("401: Unauthorized", 0));
                return;
            }
            if (p.length == 3 && p[1].equals("gateway") && p[2].equals("bot") && method.equals("GET")) {
                // Only url and shards are returned, without the session_start_limit object that
                // Discord's Get Gateway Bot response includes.
                JsonObject o = new JsonObject();
                o.addProperty("url", "ws://127.0.0.1:" + gateway.getPort());
                o.addProperty("shards", 1);
                reply(ex, 200, o);
            } else if (p.length == 4 && p[1].equals("channels") && p[3].equals("messages") && method.equals("POST")) {
                JsonObject m = JsonParser.parseString(body).getAsJsonObject();
                String bad = invalid(m);
                if (bad != null) { reply(ex, 400, error("Invalid Form Body: " + bad, 50035)); return; }
                m.addProperty("id", id());
                m.addProperty("channel_id", p[2]);
                // Any channel id is accepted and created on first post, where Discord answers 404
                // Unknown Channel. The stored message is the request body plus id and channel_id,
                // without the author, timestamp and other fields of Discord's message object.
                channels.computeIfAbsent(p[2], k -> new ConcurrentHashMap<>()).put(m.get("id").getAsString(), m);
                say("message " + m.get("id").getAsString() + " posted in channel " + p[2] + describe(m));
                reply(ex, 200, m);
            } else if (p.length == 5 && p[1].equals("channels") && p[3].equals("messages")) {
                Map<String, JsonObject> ch = channels.getOrDefault(p[2], Map.of());
                JsonObject m = ch.get(p[4]);
                if (m == null) { reply(ex, 404, error("Unknown Message", 10008)); return; }
                if (method.equals("DELETE")) {
                    ch.remove(p[4]);
                    say("message " + p[4] + " deleted from channel " + p[2]);
                    reply(ex, 204, null);
                } else if (method.equals("PATCH")) {
                    JsonObject edit = JsonParser.parseString(body).getAsJsonObject();
                    String bad = invalid(edit);
                    if (bad != null) { reply(ex, 400, error("Invalid Form Body: " + bad, 50035)); return; }
                    // An edit replaces the fields it names and keeps the rest.
                    for (Map.Entry<String, JsonElement> e : edit.entrySet()) m.add(e.getKey(), e.getValue());
                    say("message " + p[4] + " edited in channel " + p[2] + describe(m));
                    reply(ex, 200, m);
                } else reply(ex, 405, error("405: Method Not Allowed", 0));
            } else if (p.length == 5 && p[1].equals("interactions") && p[4].equals("callback") && method.equals("POST")) {
                if (!interactions.remove(p[2], p[3])) { reply(ex, 404, error("Unknown interaction", 10062)); return; }
                JsonObject cb = JsonParser.parseString(body).getAsJsonObject();
                JsonObject data = cb.has("data") ? cb.getAsJsonObject("data") : new JsonObject();
                // Callbacks here have no deadline, while Discord requires the first response
                // within three seconds. A reply is only printed: no message is created or edited,
                // even for an update-message callback, which edits the clicked message on Discord.
                say("reply to interaction " + p[2] + " (type " + cb.get("type").getAsInt() + "): "
                        + (data.has("content") ? data.get("content").getAsString() : ""));
                reply(ex, 204, null);
            } else {
                reply(ex, 404, error("404: Not Found", 0));
            }
        } catch (Exception e) {
            say("bad request: " + e);
            try { reply(ex, 400, error("400: Bad Request", 0)); } catch (Exception ignored) {}
        }
    }

    private static JsonObject error(String message, int code) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("code", code);
        return o;
    }

    /**
     * No rate-limit headers or 429 responses are ever sent, unlike Discord's REST API.
     */
    private static void reply(HttpExchange ex, int status, JsonObject body) throws Exception {
        byte[] b = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    /** Discord's size limits for what the bot sends; the first one broken, or null. */
    private static String invalid(JsonObject m) {
        // Only these limits are checked. Discord also rejects an empty message, more than 10
        // embeds, more than 25 fields, field names over 256, footers over 2048 and total embed
        // text over 6000.
        if (m.has("content") && m.get("content").getAsString().length() > 2000) return "content over 2000";
        for (JsonElement e : m.has("embeds") ? m.getAsJsonArray("embeds") : new JsonArray()) {
            JsonObject em = e.getAsJsonObject();
            if (text(em, "title").length() > 256) return "title over 256";
            if (text(em, "description").length() > 4096) return "description over 4096";
            for (JsonElement f : em.has("fields") ? em.getAsJsonArray("fields") : new JsonArray())
                if (text(f.getAsJsonObject(), "value").length() > 1024) return "field value over 1024";
        }
        JsonArray rows = m.has("components") ? m.getAsJsonArray("components") : new JsonArray();
        if (rows.size() > 5) return "more than 5 action rows";
        for (JsonElement r : rows)
            if (r.getAsJsonObject().getAsJsonArray("components").size() > 5) return "more than 5 components in a row";
        return null;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Content, each embed's title, description, fields and footer, and the components' custom ids. */
    private static String describe(JsonObject m) {
        StringBuilder sb = new StringBuilder();
        if (m.has("username")) sb.append(" from ").append(text(m, "username"));
        if (!text(m, "content").isEmpty()) sb.append("\n  content: ").append(text(m, "content"));
        for (JsonElement e : m.has("embeds") ? m.getAsJsonArray("embeds") : new JsonArray()) {
            JsonObject em = e.getAsJsonObject();
            sb.append("\n  embed: ").append(text(em, "title"));
            if (em.has("description")) sb.append("\n    ").append(text(em, "description").replace("\n", "\n    "));
            for (JsonElement f : em.has("fields") ? em.getAsJsonArray("fields") : new JsonArray())
                sb.append("\n  field ").append(text(f.getAsJsonObject(), "name")).append(": ")
                  .append(text(f.getAsJsonObject(), "value").replace("\n", " / "));
            if (em.has("footer")) sb.append("\n  footer: ").append(text(em.getAsJsonObject("footer"), "text"));
        }
        for (JsonElement r : m.has("components") ? m.getAsJsonArray("components") : new JsonArray()) {
            sb.append("\n  row:");
            for (JsonElement c : r.getAsJsonObject().getAsJsonArray("components")) {
                JsonObject co = c.getAsJsonObject();
                sb.append(' ').append(text(co, "custom_id"));
                if (co.has("disabled") && co.get("disabled").getAsBoolean()) sb.append("(disabled)");
                if (co.has("options")) {
                    sb.append(" [");
                    for (JsonElement o : co.getAsJsonArray("options")) sb.append(' ').append(text(o.getAsJsonObject(), "value"));
                    sb.append(" ]");
                }
            }
        }
        return sb.toString();
    }

    // ── Gateway ───────────────────────────────────────────────────────────────

    /**
     * Sends a click on a stored message to the connected bot. Returns the interaction id, or null
     * when the message is unknown or no bot is connected.
     */
    public String click(String messageId, String customId, String... values) {
        JsonObject message = null;
        for (Map<String, JsonObject> ch : channels.values()) if (ch.containsKey(messageId)) message = ch.get(messageId);
        WebSocket conn = bot;
        if (message == null || conn == null) {
            say(message == null ? "no message " + messageId : "no bot connected");
            return null;
        }
        JsonObject data = new JsonObject();
        data.addProperty("custom_id", customId);
        // 2 is a button; a click with values is a string select (3).
        data.addProperty("component_type", values.length > 0 ? 3 : 2);
        if (values.length > 0) {
            JsonArray v = new JsonArray();
            for (String s : values) v.add(s);
            data.add("values", v);
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", id());
        user.addProperty("username", "moderator");
        JsonObject member = new JsonObject();
        member.add("user", user);
        JsonObject d = new JsonObject();
        String iid = id();
        String itoken = random() + random();
        d.addProperty("id", iid);
        d.addProperty("token", itoken);
        d.addProperty("type", 3); // message component
        d.addProperty("channel_id", message.get("channel_id").getAsString());
        d.add("member", member);
        d.add("message", message.deepCopy());
        d.add("data", data);
        interactions.put(iid, itoken);
        say("click " + customId + (values.length > 0 ? " " + Arrays.toString(values) : "") + " on message "
                + messageId + " sent as interaction " + iid);
        dispatch(conn, "INTERACTION_CREATE", d);
        return iid;
    }

    private void dispatch(WebSocket conn, String type, JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("op", 0);
        o.addProperty("t", type);
        o.addProperty("s", seq.incrementAndGet());
        o.add("d", d);
        conn.send(o.toString());
    }

    private final class Gateway extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Gateway() { super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)); }

        @Override public void onStart() { started.countDown(); }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The interval is fixed, and a client that stops heartbeating is never dropped, while
            // Discord closes such a connection.
            conn.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject p = JsonParser.parseString(text).getAsJsonObject();
            JsonObject d = p.get("d").isJsonObject() ? p.getAsJsonObject("d") : new JsonObject();
            int op = p.get("op").getAsInt();
            if (op == 1) { conn.send("{\"op\":11}"); return; }
            if (op == 2 || op == 6) {
                if (!token.equals(text(d, "token"))) { conn.close(4004, "Authentication failed."); return; }
                if (op == 6 && !text(d, "session_id").equals(sessionId)) { conn.send("{\"op\":9,\"d\":false}"); return; }
                bot = conn;
                if (op == 6) {
                    say("gateway: bot resumed session " + sessionId);
                    // Only RESUMED is sent; Discord also replays the events missed since the
                    // sequence number the client gives.
                    dispatch(conn, "RESUMED", new JsonObject());
                    return;
                }
                sessionId = random();
                seq.set(0);
                say("gateway: bot identified (intents " + d.get("intents") + ")");
                JsonObject user = new JsonObject();
                user.addProperty("id", id());
                user.addProperty("username", "X-SHIELD");
                user.addProperty("bot", true);
                JsonObject ready = new JsonObject();
                ready.addProperty("v", 10);
                ready.add("user", user);
                ready.add("guilds", new JsonArray());
                ready.addProperty("session_id", sessionId);
                ready.addProperty("resume_gateway_url", "ws://127.0.0.1:" + getPort());
                dispatch(conn, "READY", ready);
                return;
            }
            if (conn != bot) { conn.close(4003, "Not authenticated."); return; }
            if (op == 3) {
                StringBuilder sb = new StringBuilder("presence: ").append(text(d, "status"));
                for (JsonElement a : d.has("activities") ? d.getAsJsonArray("activities") : new JsonArray())
                    sb.append(" | ").append(text(a.getAsJsonObject(), a.getAsJsonObject().has("state") ? "state" : "name"));
                say(sb.toString());
            } else {
                conn.close(4001, "Unknown opcode.");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (conn == bot) {
                bot = null;
                say("gateway: bot disconnected (" + code + ")");
            }
        }

        @Override public void onError(WebSocket conn, Exception ex) { say("gateway error: " + ex); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: DiscordStandIn <port> <botToken>");
            System.exit(2);
        }
        DiscordStandIn s = new DiscordStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Discord stand-in: API " + s.apiUrl() + " (-Dxshield.discordApi=" + s.apiUrl() + ")");
        System.out.println("Discord stand-in: webhook " + s.webhookUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length >= 3 && w[0].equals("click")) s.click(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
            else if (!line.isBlank()) System.out.println("usage: click <messageId> <customId> [value...]");
        }
        s.close();
    }
}
