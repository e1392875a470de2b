/*
 * Stand-in for NeoForge's ModContainer. registerConfig loads config/<fileName> through night-config
 * at once (the real loader does it a little later, before any server event), writes the defaults of
 * missing keys back, and binds the spec so its values read from and save to that file.
 */
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
