/*
 * Stand-in for NeoForge's ModList: the mods the host found, as IModInfo entries. On first get() it
 * lists the jars in <game dir>/mods/ (one entry per [[mods]] table of the jar's
 * META-INF/neoforge.mods.toml, or the file name when the jar has none) plus minecraft, neoforge
 * and clientaudit themselves, which have no jar here. Both host programs share it.
 */
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModInfo> mods = new CopyOnWriteArrayList<>();
    private static boolean scanned;

    /** One mod: its id, display name and jar (null for the game, the loader and this mod). */
    private record Entry(String id, String name, Path path) implements IModInfo {
        @Override
        public String getModId() { return id; }

        @Override
        public String getDisplayName() { return name; }

        @Override
        public IModFileInfo getOwningFile() { return () -> () -> path; }
    }

    public static synchronized ModList get() {
        // Scanned on first use, by which time the host has set the game directory.
        if (!scanned) {
            scanned = true;
            INSTANCE.scan(FMLPaths.GAMEDIR.get().resolve("mods"));
        }
        return INSTANCE;
    }

    public List<IModInfo> getMods() { return mods; }

    private void scan(Path dir) {
        mods.add(new Entry("minecraft", "Minecraft", null));
        mods.add(new Entry("neoforge", "NeoForge", null));
        mods.add(new Entry("clientaudit", "ClientAudit", null));
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path jar : files.filter(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase().endsWith(".jar")).sorted().toList()) {
                List<Entry> found = readMetadata(jar);
                if (found.isEmpty()) {
                    String file = jar.getFileName().toString();
                    found = List.of(new Entry(file.substring(0, file.length() - 4), file, jar));
                }
                mods.addAll(found);
            }
        } catch (Exception e) {
            System.err.println("Could not list " + dir + ": " + e);
        }
    }

    /** The [[mods]] tables of the jar's neoforge.mods.toml; empty when absent or unreadable. */
    private static List<Entry> readMetadata(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry toml = zip.getEntry("META-INF/neoforge.mods.toml");
            if (toml == null) return List.of();
            try (Reader r = new InputStreamReader(zip.getInputStream(toml), StandardCharsets.UTF_8)) {
                List<Config> tables = new TomlParser().parse(r).get("mods");
                if (tables == null) return List.of();
                return tables.stream().filter(t -> t.get("modId") instanceof String)
                        .map(t -> {
                            String id = t.get("modId");
                            Object name = t.get("displayName");
                            return new Entry(id, name instanceof String n ? n : id, jar);
                        }).toList();
            }
        } catch (Exception e) {
            return List.of();
        }
    }
}
