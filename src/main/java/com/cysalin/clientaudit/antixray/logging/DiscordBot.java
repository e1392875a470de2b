/*
 * Placeholder until issue 6 fills it. It will be the Discord gateway and REST client that posts
 * alerts and hands button clicks to the callback; for now it connects nowhere and every call is a
 * no-op.
 */
package com.cysalin.clientaudit.antixray.logging;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

public final class DiscordBot {

    public DiscordBot(String token, Consumer<JsonObject> onInteraction) {}

    public void start() {}

    public void stop() {}

    public void updatePresence(String text) {}

    /** The id of the posted message, or null when nothing was posted. */
    public String sendMessage(String channelId, JsonObject body) {
        return null;
    }

    public void editMessage(String channelId, String messageId, JsonObject body) {}

    public void deleteMessage(String channelId, String messageId) {}

    public void respondInteraction(String interactionId, String interactionToken, String content) {}
}
