/*
 * The webhook fallback used when no bot is configured: posts one embed naming the player, the UUID
 * and the message to discord.webhookUrl, with discord.botName as the sender, off the caller's
 * thread. Every part is clipped to Discord's limits so a long report is shortened, not refused.
 */
package com.cysalin.clientaudit.antixray.logging;

import com.cysalin.clientaudit.antixray.AntiXrayConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class DiscordNotifier {

    private DiscordNotifier() {}

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static void sendAlertAsync(String playerName, String uuid, String message) {
        String url = AntiXrayConfig.getWebhookUrl();
        if (url.isEmpty()) return;

        JsonObject embed = new JsonObject();
        embed.addProperty("title", clip("🚨 X-SHIELD ALERT: " + playerName, 256));
        // The message is clipped inside the code block so the fence always closes; 4096 is the
        // description limit, minus the UUID line and the fences.
        embed.addProperty("description", "`" + uuid + "`\n```\n" + clip(message, 4000) + "\n```");
        embed.addProperty("color", 0xE74C3C);
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "X-SHIELD");
        embed.add("footer", footer);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        // Webhook sender names must be 1-80 characters; a blank name keeps the webhook's own.
        String name = AntiXrayConfig.getBotName().trim();
        if (!name.isEmpty()) body.addProperty("username", clip(name, 80));
        body.add("embeds", embeds);

        Thread.ofVirtual().start(() -> {
            try {
                HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(15))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() / 100 != 2) {
                    System.err.println("[X-SHIELD] Discord webhook failed: HTTP " + res.statusCode() + " " + res.body());
                }
            } catch (Exception e) {
                System.err.println("[X-SHIELD] Discord webhook failed: " + e);
            }
        });
    }

    private static String clip(String s, int limit) {
        return s.length() <= limit ? s : s.substring(0, limit - 1) + "…";
    }
}
