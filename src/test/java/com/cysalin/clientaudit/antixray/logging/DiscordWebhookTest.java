/* With only a webhook configured, a violation reaches the webhook as one embed. */
package com.cysalin.clientaudit.antixray.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.util.List;
import java.util.UUID;

import net.neoforged.neoforge.event.server.ServerStartingEvent;
import org.junit.jupiter.api.Test;
import services.DiscordStandIn;

/**
 * A violation logged with only a webhook configured must reach the webhook as exactly one post
 * naming the player, their UUID and the finding.
 */
class DiscordWebhookTest {
    @Test
    void alertReachesTheWebhook() throws Exception {
        TestGame.init();
        // The try-with-resources closes the Discord service object even when an assertion below
        // fails.
        try (DiscordStandIn discord = new DiscordStandIn(0, "test-token")) {
            AntiXrayConfig.DISCORD_WEBHOOK_URL.set(discord.webhookUrl());
            DiscordBotManager.startBot(new ServerStartingEvent(TestGame.server()));
            UUID id = UUID.randomUUID();
            DiscordBotManager.logViolation(id, "Hooky", List.of("[MOD] xray.jar — blacklisted"));
            // Delivery is polled, not awaited: up to 200 checks 50 ms apart, about 10 s in all,
            // stopping at the first recorded post.
            for (int i = 0; i < 200 && discord.printed.isEmpty(); i++) Thread.sleep(50);
            // Exactly one post must arrive, and the whole list is shown as the failure message.
            assertEquals(1, discord.printed.size(), discord.printed.toString());
            String post = discord.printed.get(0);
            assertTrue(post.startsWith("webhook post from X-SHIELD"), post);
            // The embed text must carry the player name, the random UUID and the jar named in the
            // finding.
            assertTrue(post.contains("ALERT: Hooky") && post.contains(id.toString()) && post.contains("xray.jar"), post);
        }
    }
}
