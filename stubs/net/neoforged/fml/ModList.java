/* Stand-in for NeoForge's ModList: the mods the host found, as IModInfo entries. */
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModInfo> mods = new CopyOnWriteArrayList<>();

    public static ModList get() { return INSTANCE; }

    public List<IModInfo> getMods() { return mods; }
}
