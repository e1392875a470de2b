/* Stand-in for NeoForge's distribution marker: a player's client or a dedicated server. */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
