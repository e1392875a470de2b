/* Stand-in for NeoForge's client setup event, fired once on the mod bus by the client host. */
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
