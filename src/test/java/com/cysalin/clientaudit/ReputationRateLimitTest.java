/*
 * The stand-in allows one request a minute: the Modrinth hash lookup gets through, the screening
 * request that follows it gets 429, and the lookup throttle pauses, as /clientaudit apistatus shows.
 * A class of its own, since the paused throttle would stop the other lookups in this JVM.
 */
package com.cysalin.clientaudit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cysalin.clientaudit.antixray.SpectateCommand;

import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;

class ReputationRateLimitTest {

    @Test
    void a429AnswerOpensTheThrottleBreaker() throws Exception {
        ReputationLookupTest.start(1);
        SpectateCommand.register(ReputationLookupTest.server.getCommands().getDispatcher());
        ReputationLookupTest.report("Erin", "lanternlib");
        TestGame.await(() -> {
            assertEquals(1, ReputationLookupTest.server.getCommands().performPrefixedCommand(
                    CommandSourceStack.of(ReputationLookupTest.op), "/clientaudit apistatus"));
            return ReputationLookupTest.op.received.stream()
                    .anyMatch(c -> c.getString().contains("Lookup API: PAUSED"));
        });
    }
}
