/*
 * Registers an operator-only command tree under one root literal and routes each subcommand to a
 * private handler that answers in chat. Every handler reads its arguments from the Brigadier
 * context and looks a player up, either among online players only or through resolveUuid, which
 * also checks the server profile cache. It then either prints state from the audit components or
 * changes that state. Handlers that change shared state (ban lift, variant forget, token forget
 * and forget-all) send their success message with broadcasting on, so other operators and the log
 * see it. Read-only reports keep broadcasting off. Handlers return 1 on success and 0 on failure,
 * which becomes the command's result value.
 */
package com.cysalin.clientaudit.antixray;

import com.cysalin.clientaudit.server.ModWhitelist;
import com.cysalin.clientaudit.server.PlayerSessionCache;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Stateless holder of the command tree: every member is static, and all lasting state lives in the
 * audit classes it calls.
 */
public class SpectateCommand {

    /**
     * Call once with the server's dispatcher, before players can run commands. Each player
     * argument is a single word, so names with spaces cannot be typed, and each subcommand path
     * ends in exactly one handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check on the root covers the whole subtree. Sources below level 4 neither
        // see nor run any of these subcommands, so no handler checks permission again.
        dispatcher.register(Commands.literal("clientaudit")
            .requires(source -> source.hasPermission(4))
                .then(Commands.literal("spectate")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // The suggestions list only online players, even where the handler
                            // uses resolveUuid and also accepts offline names; an offline name can
                            // still be typed in full.
                            ctx.getSource().getServer().getPlayerList().getPlayers()
                                .forEach(p -> builder.suggest(p.getGameProfile().getName()));
                            return builder.buildFuture();
                        })
                        .executes(SpectateCommand::executeSpectate)))
                    .then(Commands.literal("shame")
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(p -> builder.suggest(p.getGameProfile().getName()));
                                return builder.buildFuture();
                            })
                            .executes(SpectateCommand::executeShame)))
                    .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(p -> builder.suggest(p.getGameProfile().getName()));
                                return builder.buildFuture();
                            })
                            .executes(SpectateCommand::executeKick)))
                    .then(Commands.literal("modlist")
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(p -> builder.suggest(p.getGameProfile().getName()));
                                return builder.buildFuture();
                            })
                            .executes(SpectateCommand::executeModList)))
                    .then(Commands.literal("autoshame")
                        .then(Commands.literal("on")
                            .executes(ctx -> executeAutoShame(ctx, true)))
                        .then(Commands.literal("off")
                            .executes(ctx -> executeAutoShame(ctx, false))))
                    .then(Commands.literal("ores")
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests((ctx, b) -> {
                                // Same online-only suggestion list as the other player arguments,
                                // built fresh on each completion request so it follows joins and
                                // leaves.
                                ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(p -> b.suggest(p.getGameProfile().getName()));
                                return b.buildFuture();
                            })
                            .executes(SpectateCommand::executeOres)))
                    .then(Commands.literal("altstats")
                        .executes(SpectateCommand::executeAltStats))
                    .then(Commands.literal("mining")
                        .executes(SpectateCommand::executeMiningBaseline)
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests((ctx, b) -> {
                                // With no player argument, "mining" runs the server-wide baseline
                                // report; with a name it runs the per-player profile.
                                ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(p -> b.suggest(p.getGameProfile().getName()));
                                return b.buildFuture();
                            })
                            .executes(SpectateCommand::executeMining)))
                    .then(Commands.literal("trust")
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests((ctx, b) -> {
                                ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(p -> b.suggest(p.getGameProfile().getName()));
                                return b.buildFuture();
                            })
                            .executes(SpectateCommand::executeTrust)))
                    .then(Commands.literal("alts")
                        .then(Commands.argument("player", StringArgumentType.word())
                            .suggests((ctx, b) -> {
                                ctx.getSource().getServer().getPlayerList().getPlayers()
                                    .forEach(p -> b.suggest(p.getGameProfile().getName()));
                                return b.buildFuture();
                            })
                            .executes(SpectateCommand::executeAlts)))
                    .then(Commands.literal("token")
                        .then(Commands.literal("list")
                            .executes(SpectateCommand::executeTokenList))
                        .then(Commands.literal("forget")
                            .then(Commands.argument("player", StringArgumentType.word())
                                .executes(SpectateCommand::executeTokenForget)))
                        .then(Commands.literal("forgetall")
                            .executes(SpectateCommand::executeTokenForgetAll)))
                    .then(Commands.literal("variants")
                        .then(Commands.literal("list")
                            .executes(SpectateCommand::executeVariantList))
                        .then(Commands.literal("forget")
                            .then(Commands.argument("structureId", StringArgumentType.word())
                                .executes(SpectateCommand::executeVariantForget))))
                    .then(Commands.literal("apistatus")
                        .executes(SpectateCommand::executeApiStatus))
                    .then(Commands.literal("stats")
                        .executes(SpectateCommand::executeStats))
                    .then(Commands.literal("bans")
                        .then(Commands.literal("list")
                            .executes(SpectateCommand::executeBanList))
                        .then(Commands.literal("lift")
                            .then(Commands.argument("player", StringArgumentType.word())
                                .executes(SpectateCommand::executeBanLift))))
                    .then(Commands.literal("modwhitelist")
                        .then(Commands.literal("add")
                            .then(Commands.argument("modid", StringArgumentType.greedyString())
                                .executes(ctx -> executeModWhitelistAdd(ctx))))
                        .then(Commands.literal("remove")
                            .then(Commands.argument("modid", StringArgumentType.greedyString())
                                .executes(ctx -> executeModWhitelistRemove(ctx))))
                        .then(Commands.literal("list")
                            .executes(ctx -> executeModWhitelistList(ctx))))
        );
    }

    /**
     * Needs a player as the source because it moves the source entity; console or command-block
     * sources fail early with 0.
     */
    private static int executeSpectate(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        if (!(source.getEntity() instanceof ServerPlayer admin)) {
            source.sendFailure(Component.literal("[X-SHIELD] Only players can use this command."));
            return 0;
        }

        String targetName = StringArgumentType.getString(ctx, "player");
        // Only online players can be spectated, since the target's live position is read below.
        ServerPlayer suspect = source.getServer().getPlayerList().getPlayerByName(targetName);
        if (suspect == null) {
            admin.sendSystemMessage(Component.literal("[X-SHIELD] Player \"" + targetName + "\" is not online."));
            return 0;
        }
        // Compares references: the player list returns the same object for the same online player,
        // so this catches an operator naming themselves.
        if (suspect == admin) {
            admin.sendSystemMessage(Component.literal("[X-SHIELD] You cannot spectate yourself."));
            return 0;
        }

        // The game mode is switched before the teleport so the operator arrives as a spectator,
        // and nothing here switches it back afterwards.
        admin.setGameMode(GameType.SPECTATOR);

        // Dimension keys are compared because the three-coordinate teleportTo moves the entity
        // only within its current level. A cross-dimension target needs the overload that takes
        // the target ServerLevel, which also keeps the operator's own yaw and pitch.
        if (!admin.level().dimension().equals(suspect.level().dimension())) {
            admin.teleportTo(
                suspect.serverLevel(),
                suspect.getX(), suspect.getY(), suspect.getZ(),
                admin.getYRot(), admin.getXRot()
            );
        } else {
            admin.teleportTo(suspect.getX(), suspect.getY(), suspect.getZ());
        }

        admin.sendSystemMessage(Component.literal("[X-SHIELD] Now spectating " + targetName + "."));
        return 1;
    }

    /**
     * Shaming needs at least one flagged item for the online target. Unlike spectate, it works
     * from any source, including the console, because no entity is required.
     */
    private static int executeShame(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");
        ServerPlayer suspect = source.getServer().getPlayerList().getPlayerByName(targetName);
        if (suspect == null) {
            source.sendFailure(Component.literal("[X-SHIELD] Player \"" + targetName + "\" is not online."));
            return 0;
        }

        List<String> flagged = PlayerSessionCache.getFlagged(suspect.getGameProfile().getId());

        // An empty flagged list blocks the broadcast with a failure and result 0, so a shame can
        // only follow a recorded detection.
        if (flagged.isEmpty()) {
            source.sendFailure(Component.literal("[X-SHIELD] " + targetName + " has no flagged items. Shame requires a detection."));
            return 0;
        }

        ShameUtil.broadcastShame(source.getServer(), targetName);
        return 1;
    }

    /**
     * Unlike shame, kick does not require a detection: an empty flagged list still disconnects the
     * player, only with placeholder text.
     */
    private static int executeKick(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");
        ServerPlayer suspect = source.getServer().getPlayerList().getPlayerByName(targetName);
        if (suspect == null) {
            source.sendFailure(Component.literal("[X-SHIELD] Player \"" + targetName + "\" is not online."));
            return 0;
        }

        List<String> flagged = PlayerSessionCache.getFlagged(suspect.getGameProfile().getId());

        // The kick screen lists one flagged item per line. For example, flagged ["a", "b"] gives a
        // header followed by "  - a\n  - b\n", while an empty list gives the single "Unknown"
        // line.
        StringBuilder kickMsg = new StringBuilder();
        kickMsg.append("You have been kicked by an administrator.\n\n");
        kickMsg.append("The following unauthorized mod(s) or resource pack(s) were detected:\n");
        if (flagged.isEmpty()) {
            kickMsg.append("  - Unknown (no detection data available)");
        } else {
            for (String item : flagged) {
                kickMsg.append("  - ").append(item).append("\n");
            }
        }

        // The connection is closed before the console line is written, so the log entry appears
        // only after the disconnect call has returned without throwing.
        suspect.connection.disconnect(Component.literal(kickMsg.toString()));

        // The console gets the reason as a comma-joined list, e.g. "a, b", or "manual kick" when
        // nothing was flagged.
        source.getServer().sendSystemMessage(Component.literal(
            "[X-SHIELD] Kicked player: " + targetName
            + " | Reason: " + (flagged.isEmpty() ? "manual kick" : String.join(", ", flagged))
        ));
        return 1;
    }

    /**
     * Prints the online target's cached mods, then any resource packs, colouring each entry red if
     * it appears in a flagged entry. It needs a player source because the output goes to the
     * operator with sendSystemMessage.
     */
    private static int executeModList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer admin)) {
            source.sendFailure(Component.literal("[X-SHIELD] Only players can use this command."));
            return 0;
        }

        String targetName = StringArgumentType.getString(ctx, "player");
        ServerPlayer suspect = source.getServer().getPlayerList().getPlayerByName(targetName);
        if (suspect == null) {
            admin.sendSystemMessage(Component.literal("[X-SHIELD] Player \"" + targetName + "\" is not online."));
            return 0;
        }

        // The three lists come from the session cache by profile id, so they reflect what that
        // online player's session has recorded.
        List<String> mods = PlayerSessionCache.getMods(suspect.getGameProfile().getId());
        List<String> packs = PlayerSessionCache.getPacks(suspect.getGameProfile().getId());
        List<String> flagged = PlayerSessionCache.getFlagged(suspect.getGameProfile().getId());

        // No mods is treated as no data at all. Even if packs were recorded, the handler stops
        // with 0 and shows neither list.
        if (mods.isEmpty()) {
            admin.sendSystemMessage(Component.literal("[X-SHIELD] No data available for " + targetName + "."));
            return 0;
        }

        admin.sendSystemMessage(Component.literal("━━━ [X-SHIELD] ModList: ")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true))
            .append(Component.literal(targetName).withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(true)))
            .append(Component.literal(" (" + mods.size() + " mods) ━━━").withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true))));

        for (String mod : mods) {
            // Flagging is a substring test against each flagged entry, not equality. For example,
            // mod "core" is shown red if any flagged entry contains "core" anywhere in its text.
            boolean isFlagged = flagged.stream().anyMatch(f -> f.contains(mod));
            admin.sendSystemMessage(Component.literal("  · ").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY))
                .append(Component.literal(mod).withStyle(s -> s.withColor(isFlagged ? ChatFormatting.RED : ChatFormatting.WHITE))));
        }

        // The pack section and its header are skipped entirely when no packs are cached. Packs use
        // the same substring rule, with aqua instead of white for unflagged ones.
        if (!packs.isEmpty()) {
            admin.sendSystemMessage(Component.literal("━━━ Resource Packs (" + packs.size() + ") ━━━").withStyle(s -> s.withColor(ChatFormatting.DARK_AQUA).withBold(true)));
            for (String pack : packs) {
                boolean isFlagged = flagged.stream().anyMatch(f -> f.contains(pack));
                admin.sendSystemMessage(Component.literal("  · ").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(pack).withStyle(s -> s.withColor(isFlagged ? ChatFormatting.RED : ChatFormatting.AQUA))));
            }
        }

        // One more line in the header's colour closes the block after the lists.
        admin.sendSystemMessage(Component.literal("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501").withStyle(s -> s.withColor(ChatFormatting.DARK_RED)));
        return 1;
    }

    /**
     * Sets the auto-shame override in AntiXrayConfig, whichever value was stored before, then
     * tells every online player who holds the configured permission level. A console line records
     * the new boolean.
     */
    private static int executeAutoShame(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        AntiXrayConfig.setAutoShameOverride(enabled);
        String status = enabled ? "enabled" : "disabled";

        ctx.getSource().getServer().getPlayerList().getPlayers().forEach(p -> {
            // The notice goes to holders of AntiXrayConfig's permission level, not to the level-4
            // gate of this command, so the two groups can differ.
            if (p.hasPermissions(AntiXrayConfig.getRequiredPermissionLevel())) {
                p.sendSystemMessage(Component.literal("[X-SHIELD] Auto-shame is now " + status + "."));
            }
        });

        ctx.getSource().getServer().sendSystemMessage(Component.literal(
                "[X-SHIELD] Auto-shame set to: " + enabled));
        return 1;
    }

    /**
     * Lowercases and trims the id first, so "XRay" and "xray" end up as the same entry. A false
     * result from ModWhitelist.add is reported as already present, with result 0 and no notices
     * sent.
     */
    private static int executeModWhitelistAdd(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String modId = StringArgumentType.getString(ctx, "modid").toLowerCase().trim();

        boolean added = ModWhitelist.add(modId);
        if (!added) {
            source.sendFailure(Component.literal("[X-SHIELD] Mod-id \"" + modId + "\" is already whitelisted."));
            return 0;
        }

        // Notifies online players at the configured permission level, then logs to the console;
        // the sender gets no separate success message unless they are in that group.
        source.getServer().getPlayerList().getPlayers().forEach(p -> {
            if (p.hasPermissions(AntiXrayConfig.getRequiredPermissionLevel())) {
                p.sendSystemMessage(Component.literal("[X-SHIELD] Mod-id \"" + modId + "\" added to whitelist — will no longer be flagged.")
                    .withStyle(s -> s.withColor(ChatFormatting.LIGHT_PURPLE)));
            }
        });
        source.getServer().sendSystemMessage(Component.literal("[X-SHIELD] Mod whitelist — added: " + modId));
        return 1;
    }

    /**
     * Mirrors the add handler: the same normalisation, so the id must match the stored lowercase
     * form. A false result from remove is reported as not present, with result 0.
     */
    private static int executeModWhitelistRemove(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String modId = StringArgumentType.getString(ctx, "modid").toLowerCase().trim();

        boolean removed = ModWhitelist.remove(modId);
        if (!removed) {
            source.sendFailure(Component.literal("[X-SHIELD] Mod-id \"" + modId + "\" is not in the whitelist."));
            return 0;
        }

        source.getServer().getPlayerList().getPlayers().forEach(p -> {
            if (p.hasPermissions(AntiXrayConfig.getRequiredPermissionLevel())) {
                p.sendSystemMessage(Component.literal("[X-SHIELD] Mod-id \"" + modId + "\" removed from whitelist.")
                    .withStyle(s -> s.withColor(ChatFormatting.LIGHT_PURPLE)));
            }
        });
        source.getServer().sendSystemMessage(Component.literal("[X-SHIELD] Mod whitelist — removed: " + modId));
        return 1;
    }

    /**
     * Lists the whitelist to a player source only. An empty whitelist still counts as success and
     * returns 1, unlike the empty-data case in the mod list, which returns 0.
     */
    private static int executeModWhitelistList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!(source.getEntity() instanceof ServerPlayer admin)) {
            source.sendFailure(Component.literal("[X-SHIELD] Only players can use this command."));
            return 0;
        }

        Set<String> whitelisted = ModWhitelist.getAll();
        if (whitelisted.isEmpty()) {
            admin.sendSystemMessage(Component.literal("[X-SHIELD] Mod whitelist is empty."));
            return 1;
        }

        admin.sendSystemMessage(Component.literal("━━━ [X-SHIELD] Mod Whitelist (" + whitelisted.size() + ") ━━━")
            .withStyle(s -> s.withColor(ChatFormatting.LIGHT_PURPLE).withBold(true)));
        // Entries print in the iteration order of the set returned by ModWhitelist.getAll.
        for (String id : whitelisted) {
            admin.sendSystemMessage(Component.literal("  · ").withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY))
                .append(Component.literal(id).withStyle(s -> s.withColor(ChatFormatting.WHITE))));
        }
        // A closing line in the header's colour frames the list.
        admin.sendSystemMessage(Component.literal("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501").withStyle(s -> s.withColor(ChatFormatting.LIGHT_PURPLE)));
        return 1;
    }

    /** Prints a player's ore history from the ore log. */
    private static int executeOres(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");

        // resolveUuid also accepts players who are offline but known to the profile cache, so
        // history can be read after they leave.
        UUID uuid = resolveUuid(source, targetName);
        if (uuid == null) {
            source.sendFailure(Component.literal("[X-SHIELD] Unknown player \"" + targetName + "\"."));
            return 0;
        }

        // The fully qualified name reaches OreLogger without an import; the whole summary comes
        // back as one string with 15 passed as the second argument.
        String summary = com.cysalin.clientaudit.antixray.logging.OreLogger.summary(uuid, 15);

        source.sendSuccess(() -> Component.literal("━━━ [X-SHIELD] Ore history: ")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true))
            .append(Component.literal(targetName)
                .withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(true))),
            false);

        // "\\R" splits on any line-break sequence (\n, \r\n or \r), so each line of the summary
        // becomes its own grey chat message whatever line endings OreLogger uses.
        for (String line : summary.split("\\R")) {
            source.sendSuccess(() -> Component.literal(line)
                .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
        }
        return 1;
    }

    /** The state of the lookup API throttle, and how many lookups are cached. */
    private static int executeApiStatus(CommandContext<CommandSourceStack> ctx) {
        // Two read-only lines: the throttle description text and the current ReputationCache size.
        // Both are sent without broadcasting.
        CommandSourceStack source = ctx.getSource();
        source.sendSuccess(() -> Component.literal(
                "[X-SHIELD] Lookup API: " + com.cysalin.clientaudit.reputation.ApiThrottle.describe())
            .withStyle(s -> s.withColor(ChatFormatting.AQUA)), false);
        source.sendSuccess(() -> Component.literal(
                "[X-SHIELD] Cached lookups: "
                + com.cysalin.clientaudit.reputation.ReputationCache.size())
            .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
        return 1;
    }

    /** Every active temporary ban. */
    private static int executeBanList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        // Reads every ban held by TempBanManager at this moment; an empty collection gives a green
        // "none" message and still returns 1.
        java.util.Collection<com.cysalin.clientaudit.server.TempBanManager.BanEntry> bans =
            com.cysalin.clientaudit.server.TempBanManager.all();

        if (bans.isEmpty()) {
            source.sendSuccess(() -> Component.literal("[X-SHIELD] No active bans.")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN)), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("[X-SHIELD] " + bans.size() + " active ban(s):")
            .withStyle(s -> s.withColor(ChatFormatting.GOLD)), false);

        for (com.cysalin.clientaudit.server.TempBanManager.BanEntry b : bans) {
            // A negative minutesLeft means the ban has no end. For example, -1 shows "no expiry"
            // and 30 shows "30 min left".
            long left = b.minutesLeft();
            String when = left < 0 ? "no expiry" : left + " min left";
            // An empty blockedHashes set shows "no file check"; a set of two shows "2 file(s)
            // blocked".
            String cond = b.blockedHashes().isEmpty() ? "no file check"
                : b.blockedHashes().size() + " file(s) blocked";

            source.sendSuccess(() -> Component.literal(
                    "  " + b.playerName() + "  (" + when + ", " + cond
                    + ", offense #" + b.offenseCount() + ")")
                .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
        }
        return 1;
    }

    /** Clear a ban by hand. */
    private static int executeBanLift(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");

        // Works for offline players via the profile cache, so a ban can be lifted for someone who
        // cannot currently join.
        UUID uuid = resolveUuid(source, targetName);
        if (uuid == null) {
            source.sendFailure(Component.literal("[X-SHIELD] Unknown player \"" + targetName + "\"."));
            return 0;
        }

        // The ban state is checked first, so naming an unbanned player fails with 0 instead of
        // calling unban for nothing.
        if (!com.cysalin.clientaudit.server.TempBanManager.isBanned(uuid)) {
            source.sendFailure(Component.literal("[X-SHIELD] " + targetName + " is not banned."));
            return 0;
        }

        com.cysalin.clientaudit.server.TempBanManager.unban(uuid);

        // Broadcast is on, so other operators and the server log record who lifted the ban.
        source.sendSuccess(() -> Component.literal(
                "[X-SHIELD] Ban lifted for " + targetName + ".")
            .withStyle(s -> s.withColor(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * The audit counters, followed by the internal state that has no counter
     * of its own.
     */
    private static int executeStats(CommandContext<CommandSourceStack> ctx) {
        // Prints the AuditStats lines first, then a separator, then one line each from components
        // that keep their own sizes or descriptions. Every line is read at call time.
        CommandSourceStack source = ctx.getSource();

        source.sendSuccess(() -> Component.literal("━━━ [X-SHIELD] Statistics")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true)), false);

        for (String line : com.cysalin.clientaudit.antixray.logging.AuditStats.report()) {
            source.sendSuccess(() -> Component.literal("  " + line)
                .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
        }

        source.sendSuccess(() -> Component.literal("  ---")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_GRAY)), false);
        line(source, "  Worker pool     : " + com.cysalin.clientaudit.util.WorkerPool.describe());
        // When the AltDetector baseline is ready, shows its size. Otherwise it shows the fixed
        // idle text, which does not read any count from AltDetector.
        line(source, "  Modpack filter  : "
            + (com.cysalin.clientaudit.detect.AltDetector.baselineReady()
                ? com.cysalin.clientaudit.detect.AltDetector.baselineSize()
                  + " files count as your shared modpack"
                : "idle - needs at least 4 known players"));
        line(source, "  File samples    : "
            + com.cysalin.clientaudit.server.SliceConsensus.size() + " cross-checked file slices");
        line(source, "  Known structures: "
            + com.cysalin.clientaudit.server.VariantIndex.size());
        line(source, "  Strict mode     : "
            + com.cysalin.clientaudit.detect.ModpackPolicy.describe());
        // The label text stands as written, and the figures are sharedDevices and knownDevices
        // from TokenRegistry. For example, 3 and 40 give "3 of 40 share an account".
        line(source, "  Values linked  : "
            + com.cysalin.clientaudit.server.TokenRegistry.sharedDevices()
            + " of " + com.cysalin.clientaudit.server.TokenRegistry.knownDevices()
            + " share an account");
        line(source, "  Mining profiles : "
            + com.cysalin.clientaudit.antixray.mining.MiningTracker.trackedPlayers());

        return 1;
    }

    /** A player's mining breakdown and the tracker's verdict on it. */
    private static int executeMining(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");

        // Accepts offline names through resolveUuid, so MiningTracker is asked for whatever it
        // holds under that id.
        UUID uuid = resolveUuid(source, targetName);
        if (uuid == null) {
            source.sendFailure(Component.literal("[X-SHIELD] Unknown player \"" + targetName + "\"."));
            return 0;
        }

        // Both the raw stats and the verdict come from MiningTracker for the same id. They are two
        // separate calls, so they are read one after the other.
        com.cysalin.clientaudit.antixray.mining.MiningTracker.Stats stats =
            com.cysalin.clientaudit.antixray.mining.MiningTracker.statsOf(uuid);
        com.cysalin.clientaudit.antixray.mining.MiningTracker.Verdict verdict =
            com.cysalin.clientaudit.antixray.mining.MiningTracker.analyse(uuid);

        source.sendSuccess(() -> Component.literal("━━━ [X-SHIELD] Mining profile: ")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true))
            .append(Component.literal(targetName)
                .withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(true))),
            false);

        line(source, "  Blocks mined:   " + stats.blocks());
        line(source, "  Valuable ores:  " + stats.valuable());
        // Enclosed ores are derived as valuable minus exposed. For example, 20 valuable with 5
        // exposed prints "15 of 20".
        line(source, "  Fully enclosed: " + (stats.valuable() - stats.exposed())
            + " of " + stats.valuable());
        line(source, "  " + verdict.summary());

        // Only the verdict's flagged flag picks the colour and wording: red with the threshold
        // note when flagged, green otherwise.
        ChatFormatting colour = verdict.flagged() ? ChatFormatting.RED : ChatFormatting.GREEN;
        String headline = verdict.flagged()
            ? "  -> above the alert threshold. Worth a look - not proof."
            : "  -> nothing unusual against the server baseline.";
        source.sendSuccess(() -> Component.literal(headline)
            .withStyle(s -> s.withColor(colour)), false);

        return 1;
    }

    /** The server-wide reference the individual figures are judged against. */
    private static int executeMiningBaseline(CommandContext<CommandSourceStack> ctx) {
        // Runs when "mining" is given without a player. Each line from
        // MiningTracker.describeBaseline is indented and sent grey.
        CommandSourceStack source = ctx.getSource();

        source.sendSuccess(() -> Component.literal("━━━ [X-SHIELD] Mining baseline")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true)), false);

        for (String l : com.cysalin.clientaudit.antixray.mining.MiningTracker.describeBaseline()) {
            line(source, "  " + l);
        }
        return 1;
    }

    /** What the trust score is doing to a player's checks. */
    private static int executeTrust(CommandContext<CommandSourceStack> ctx) {
        // Trust is looked up only among online players, not through resolveUuid, so an offline
        // name fails with 0 and the session-only note.
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");

        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            source.sendFailure(Component.literal("[X-SHIELD] " + targetName + " is not online (trust is session-only)."));
            return 0;
        }

        UUID uuid = target.getGameProfile().getId();

        // The figure itself comes from TrustTracker.describe. The two fixed lines that follow are
        // explanatory text printed every time.
        source.sendSuccess(() -> Component.literal("[X-SHIELD] " + targetName + ": "
                + com.cysalin.clientaudit.server.TrustTracker.describe(uuid))
            .withStyle(s -> s.withColor(ChatFormatting.AQUA)), false);
        line(source, "  This only controls how often the client is challenged.");
        line(source, "  It never causes a kick or a ban on its own.");

        return 1;
    }

    /** The known bad structures in the variant index. */
    private static int executeVariantList(CommandContext<CommandSourceStack> ctx) {
        // Prints the variant index through VariantIndex.describeAll. An empty list gives an
        // explanatory message and still returns 1.
        CommandSourceStack source = ctx.getSource();

        List<String> known = com.cysalin.clientaudit.server.VariantIndex.describeAll();

        if (known.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "[X-SHIELD] No structures learned yet. The index fills up as files get flagged by hash or blocked project.")
                .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal(
                "━━━ [X-SHIELD] Known bad structures (" + known.size() + ")")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true)), false);

        for (String l : known) line(source, "  " + l);
        return 1;
    }

    /** Drop one structure from the index by hand. */
    private static int executeVariantForget(CommandContext<CommandSourceStack> ctx) {
        // The structure id is taken as a raw word, without the lowercasing done for mod ids, and
        // has no suggestion list.
        CommandSourceStack source = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "structureId");

        // When forget reports nothing removed, the handler fails with 0 and never calls save.
        if (!com.cysalin.clientaudit.server.VariantIndex.forget(id)) {
            source.sendFailure(Component.literal("[X-SHIELD] No such structure id: " + id));
            return 0;
        }

        // Saves only after a successful forget, then broadcasts, so the change is persisted and
        // visible to other operators.
        com.cysalin.clientaudit.server.VariantIndex.save();
        source.sendSuccess(() -> Component.literal("[X-SHIELD] Forgot structure " + id + ".")
            .withStyle(s -> s.withColor(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * Shared helper for report lines: grey text, sent back to the source only, with broadcasting
     * off.
     */
    private static void line(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text)
            .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
    }

    /**
     * Resolves the name, even offline, then checks the client-token setting. Only when linking is
     * on does it report which other accounts share this one's stored values.
     */
    private static int executeAlts(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");
        UUID uuid = resolveUuid(source, targetName);
        if (uuid == null) {
            source.sendFailure(Component.literal("[X-SHIELD] Unknown player \"" + targetName + "\"."));
            return 0;
        }
        // With linking off, this is an informational success (1), not a failure, and TokenRegistry
        // is not queried.
        if (!com.cysalin.clientaudit.antixray.AntiXrayConfig.isClientTokenEnabled()) {
            source.sendSuccess(() -> Component.literal(
                    "[X-SHIELD] Account linking is off (altdetection.clientToken).")
                .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
            return 1;
        }

        List<com.cysalin.clientaudit.server.TokenRegistry.Link> linked =
            com.cysalin.clientaudit.server.TokenRegistry.linkedAccounts(uuid);

        // The knows check comes before the empty check, so a player with no stored value is not
        // reported as the only account reporting it. The linked list fetched above goes unused on
        // this path.
        if (!com.cysalin.clientaudit.server.TokenRegistry.knows(uuid)) {
            source.sendSuccess(() -> Component.literal(
                    "[X-SHIELD] No value known for " + targetName + " — they have not joined since this was enabled.")
                .withStyle(s -> s.withColor(ChatFormatting.GRAY)), false);
            return 1;
        }

        if (linked.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "[X-SHIELD] " + targetName + " is the only account reporting those values.")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN)), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal(
                "━━━ [X-SHIELD] Shares an installation with " + targetName + " (" + linked.size() + ")")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true)), false);

        // Each linked account prints its name and UUID, followed by two fixed caution lines.
        for (com.cysalin.clientaudit.server.TokenRegistry.Link l : linked) {
            line(source, "  " + l.name() + "  (" + l.uuid() + ")");
        }
        line(source, "  A shared value is a hint, not proof — siblings and");
        line(source, "  flatmates exist, and the value comes from the client.");
        return 1;
    }

    /** Every stored device that is tied to more than one account. */
    private static int executeTokenList(CommandContext<CommandSourceStack> ctx) {
        // The header and the two counts always print; the per-entry lines from describeShared
        // follow only when that list is not empty.
        CommandSourceStack source = ctx.getSource();

        List<String> shared = com.cysalin.clientaudit.server.TokenRegistry.describeShared();

        source.sendSuccess(() -> Component.literal(
                "━━━ [X-SHIELD] Values reported by more than one account")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withBold(true)), false);

        line(source, "  Known values: " + com.cysalin.clientaudit.server.TokenRegistry.knownDevices()
            + ", shared: " + com.cysalin.clientaudit.server.TokenRegistry.sharedDevices());

        if (shared.isEmpty()) {
            line(source, "  (none)");
            return 1;
        }
        for (String s : shared) line(source, "  " + s);
        return 1;
    }

    /** Delete a player's stored values by hand. */
    private static int executeTokenForget(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String targetName = StringArgumentType.getString(ctx, "player");

        // Resolves through resolveUuid so values of offline players can be deleted. A false result
        // from TokenRegistry.forget is reported as nothing stored, with result 0.
        UUID uuid = resolveUuid(source, targetName);
        if (uuid == null) {
            source.sendFailure(Component.literal("[X-SHIELD] Unknown player \"" + targetName + "\"."));
            return 0;
        }
        if (!com.cysalin.clientaudit.server.TokenRegistry.forget(uuid)) {
            source.sendFailure(Component.literal("[X-SHIELD] Nothing stored for " + targetName + "."));
            return 0;
        }
        // Broadcast is on, so the deletion reaches other operators and the log.
        source.sendSuccess(() -> Component.literal(
                "[X-SHIELD] Deleted the stored values for " + targetName + ".")
            .withStyle(s -> s.withColor(ChatFormatting.GREEN)), true);
        return 1;
    }

    /**
     * Erase every stored hash and rotate the salt, so nothing can be reproduced.
     */
    private static int executeTokenForgetAll(CommandContext<CommandSourceStack> ctx) {
        // Deletes every entry first and then rotates the salt. The count returned by forgetAll is
        // the number shown in the message, and the message is broadcast.
        CommandSourceStack source = ctx.getSource();

        int n = com.cysalin.clientaudit.server.TokenRegistry.forgetAll();
        com.cysalin.clientaudit.server.TokenSalt.rotate();

        source.sendSuccess(() -> Component.literal("[X-SHIELD] Deleted all " + n
                + " stored values and rotated the server salt — no stored hash can be reproduced any more, not even from a backup.")
            .withStyle(s -> s.withColor(ChatFormatting.GREEN)), true);
        return 1;
    }

    /** The state of the alt detector's modpack baseline. */
    private static int executeAltStats(CommandContext<CommandSourceStack> ctx) {
        // A single line built from AltDetector.describeBaseline.
        CommandSourceStack source = ctx.getSource();

        source.sendSuccess(() -> Component.literal(
                "[X-SHIELD] " + com.cysalin.clientaudit.detect.AltDetector.describeBaseline())
            .withStyle(s -> s.withColor(ChatFormatting.AQUA)), false);
        return 1;
    }

    /**
     * Resolve a name from the online players first, then from the server's
     * profile cache.
     */
    private static UUID resolveUuid(CommandSourceStack source, String name) {
        // Online players are checked first, so a connected player resolves without touching the
        // profile cache.
        ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(name);
        if (online != null) {
            return online.getGameProfile().getId();
        }
        try {
            // An unknown name gives an empty Optional, which maps to null; callers treat null as
            // an unknown player.
            java.util.Optional<com.mojang.authlib.GameProfile> cached =
                source.getServer().getProfileCache().get(name);
            return cached.map(com.mojang.authlib.GameProfile::getId).orElse(null);
        } catch (Throwable t) {
            // Any failure of the profile cache counts as an unknown player.
            return null;
        }
    }
}
