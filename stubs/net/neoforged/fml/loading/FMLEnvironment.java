/* Stand-in for NeoForge's FMLEnvironment: the distribution the host program runs as, set by the host. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
