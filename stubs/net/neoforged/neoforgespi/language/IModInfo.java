/* Stand-in for NeoForge's IModInfo: a mod's id and the file that holds it. */
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    IModFileInfo getOwningFile();
}
