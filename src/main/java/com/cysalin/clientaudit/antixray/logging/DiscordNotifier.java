/*
 * Placeholder until issue 6 fills it. It will post alerts to the configured webhook when no bot
 * is set up; for now it sends nothing.
 */
package com.cysalin.clientaudit.antixray.logging;

public final class DiscordNotifier {

    private DiscordNotifier() {}

    public static void sendAlertAsync(String playerName, String uuid, String message) {}
}
