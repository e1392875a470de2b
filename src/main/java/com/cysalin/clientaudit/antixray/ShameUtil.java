/*
 * Broadcasts a public chat message naming a flagged player. One sentence from a fixed list is
 * picked at random and appended after a red warning sign and the player's name in yellow; the
 * result goes to every online player, and a short note naming the player is sent to the server
 * console.
 */
package com.cysalin.clientaudit.antixray;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ShameUtil {

    /**
     * Each entry begins with a space because it is appended directly after the player name.
     */
    private static final String[] SHAME_MESSAGES = {
        " got caught cheating. The server would like to remind everyone that bans are free and permanent.",
        " thought nobody would notice. Everybody noticed.",
        " was just busted. Consider this your only warning before the ban hammer drops.",
        " is apparently allergic to playing the game without assistance. Staff have been notified.",
        " is using mods they really shouldn't be. Clean up your act or clean out your locker.",
        " has been flagged for unauthorized modifications. Continued use will result in removal from the server.",
        " was detected running illegal client modifications. This has been logged and will be reviewed by staff.",
        " apparently forgot this server has detection systems. Awkward. A ban is on the table.",
        " is cheating, which is both sad and impressive given the risk. Staff are reviewing the case.",
        " was flagged for cheating. To be fair, they had a great run. But it ends here.",
        " is living proof that cheating doesn't make you a better player — just a more detectable one.",
        " decided that playing fair was optional. The admins disagree. Strongly.",
        " has been caught red-handed. The evidence is saved. The patience is not.",
        " skipped the part where you actually learn to play the game. Staff skipped the part where they feel sorry.",
        " is currently experiencing what experts call 'consequences'.",
        " wanted an unfair advantage. What they got instead was flagged, logged, and publicly called out.",
        " proved today that cheaters never prosper — they just get banned slightly later.",
        " is the reason we can't have nice things on this server.",
        " just earned a spot on the admin watchlist. Congratulations, we guess.",
        " thought cheating was a good strategy. The ban record suggests otherwise.",
        " has been reported. The logs don't lie, even if they do.",
        " is giving the rest of the server secondhand embarrassment right now.",
        " found a shortcut. It leads directly to a ban.",
        " chose chaos. Chaos chose consequences.",
        " is proof that some people will do anything to avoid getting good at the game."
    };

    public static void broadcastShame(MinecraftServer server, String playerName) {
        // Math.random() lies in [0, 1), so with 25 messages the product lies in [0, 25) and the
        // int cast yields 0..24; for example 0.999 gives 24.975, so index 24. The index can never
        // equal the array length.
        String message = SHAME_MESSAGES[(int) (Math.random() * SHAME_MESSAGES.length)];

        // Appended components inherit the parent's style unless they override it, so the message
        // part turns bold off explicitly while still taking its own white color.
        Component shameMessage = Component.literal("⚠ ")
                .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true))
                .append(Component.literal(playerName)
                        .withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(true)))
                .append(Component.literal(message)
                        .withStyle(s -> s.withColor(ChatFormatting.WHITE).withBold(false)));

        // Only players online at this moment receive it, and all of them receive the same
        // component.
        server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(shameMessage));

        // Also log to console
        server.sendSystemMessage(Component.literal("[X-SHIELD] Auto-shame broadcast for: " + playerName));
    }
}
