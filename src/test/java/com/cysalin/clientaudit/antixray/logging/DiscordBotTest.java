/*
 * The Discord bot against the stand-in: a repeat report edits the one alert, and the kick, ban and
 * false-positive buttons reach the server, the ban list, the ban log channel and the config file.
 */
package com.cysalin.clientaudit.antixray.logging;

import static com.cysalin.clientaudit.TestGame.await;
import static org.junit.jupiter.api.Assertions.*;

import com.cysalin.clientaudit.TestGame;
import com.cysalin.clientaudit.antixray.AntiXrayConfig;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import services.DiscordStandIn;

class DiscordBotTest {
    static DiscordStandIn discord;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        TestGame.init();
        // Port 0 lets the OS pick a free port; the token must match the one set in the config
        // below.
        discord = new DiscordStandIn(0, "test-token");
        System.setProperty("xshield.discordApi", discord.apiUrl());
        AntiXrayConfig.DISCORD_BOT_TOKEN.set("test-token");
        AntiXrayConfig.DISCORD_CHANNEL_ID.set("100");
        // Alerts go to channel 100 and ban records to channel 200; the tests tell the two apart by
        // these ids in the printed lines.
        AntiXrayConfig.DISCORD_BAN_LOG_CHANNEL_ID.set("200");
        server = TestGame.server();
        DiscordBotManager.startBot(new ServerStartingEvent(server));
        // Tests only start once the bot has connected, so their first message is not lost.
        await(discord::botConnected);
    }

    @AfterAll
    static void stop() throws Exception {
        DiscordBotManager.stopBot(new ServerStoppingEvent(server));
        discord.close();
    }

    static long printed(String... parts) {
        // A line counts only if it contains every part, so an exact count of 1 also catches
        // duplicate posts or edits.
        return discord.printed.stream().filter(l -> List.of(parts).stream().allMatch(l::contains)).count();
    }

    /** Reports the findings for the player and returns the id of the alert message. */
    static String alert(ServerPlayer p, String... findings) {
        DiscordBotManager.logViolation(p.getUUID(), p.getScoreboardName(), List.of(findings));
        // The record is created asynchronously; it holds the id of the alert message that later
        // edits and buttons refer to.
        await(() -> DiscordBotManager.activeRecords.containsKey(p.getUUID()));
        return DiscordBotManager.activeRecords.get(p.getUUID()).getMessageId();
    }

    @Test
    void repeatReportEditsTheOneAlert() {
        ServerPlayer p = TestGame.join(server, "Repeat");
        String id = alert(p, "[MOD] xray.jar — blacklisted");
        // The same finding again, for the same player, must update the existing alert rather than
        // post a new one.
        DiscordBotManager.logViolation(p.getUUID(), "Repeat", List.of("[MOD] xray.jar — blacklisted"));
        await(() -> printed("message " + id + " edited", "ALERT: Repeat") == 1);
        assertEquals(1, printed("posted in channel 100", "ALERT: Repeat"));
        // The first alert is one sighting, the edit the second.
        assertEquals(0, printed("posted in channel 100", "ALERT: Repeat", "seen"));
        assertEquals(1, printed("message " + id + " edited", "seen 2×"));
    }

    @Test
    void kickDisconnectsAndReplies() {
        ServerPlayer p = TestGame.join(server, "Kicky");
        // `click` returns the interaction id, which is used to find the bot's reply.
        String iid = discord.click(alert(p, "evidence 100/210 -> PROVEN", "[MOD] xray.jar — blacklisted"), "kick_" + p.getUUID());
        // Waits for both effects, since the disconnect and the reply can finish in either order.
        await(() -> p.connection.disconnectReason != null && printed("reply to interaction " + iid, "Kick") == 1);
        // The kick reason is built from the findings, so the file name from the alert appears in
        // it.
        assertTrue(p.connection.disconnectReason.getString().contains("xray.jar"));
    }

    @Test
    void banBansAndWritesTheBanLog() {
        ServerPlayer p = TestGame.join(server, "Banny");
        discord.click(alert(p, "[MOD] xray.jar — blacklisted"), "ban_" + p.getUUID());
        // The ban reaches the server's own ban list, not only a message.
        await(() -> server.getPlayerList().getBans().isBanned(p.getGameProfile()));
        // The record in the ban-log channel names the moderator who clicked.
        await(() -> printed("posted in channel 200", "Ban Record: Banny", "moderator") == 1);
        assertNotNull(p.connection.disconnectReason);
    }

    @Test
    void falsePositiveWhitelistsAndSavesTheConfig() {
        ServerPlayer p = TestGame.join(server, "Fpy");
        // A line with no leading tag keeps its file name ahead of the size and score notes.
        discord.click(alert(p, "[CONTENT] foo.jar [120 B] — bad", "[MOD] Some Mod (id: somemod) — x-ray",
                "bar.zip [120 B] [xray-score 9] — x-ray pack"), "fp_" + p.getUUID());
        // Polls the saved config; a read that fails while the file is missing or being written
        // counts as not done yet.
        await(() -> {
            try {
                String file = Files.readString(FMLPaths.CONFIGDIR.get().resolve("xshield-server.toml"));
                return file.contains("\"foo.jar\"") && file.contains("\"somemod\"");
            } catch (Exception e) { return false; }
        });
        // The in-memory whitelist gets all three names, including the mod id rather than its
        // display name.
        assertTrue(AntiXrayConfig.getWhitelist().containsAll(List.of("foo.jar", "somemod", "bar.zip")));
        // The original alert is edited to show it was resolved.
        assertEquals(1, printed("edited", "RESOLVED: Fpy"));
    }
}
