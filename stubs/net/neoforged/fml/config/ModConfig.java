/* Stand-in for NeoForge's ModConfig: only the config types that registration names. */
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}
