/*
 * Stand-in for Minecraft's profile cache: the profiles of players who have joined, by name. Kept in
 * usercache.json in the game directory as the game does, so an offline player's name still
 * resolves after a restart.
 */
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Path file = FMLPaths.GAMEDIR.get().resolve("usercache.json");

    public GameProfileCache() {
        try {
            if (Files.exists(file)) {
                JsonObject o = new Gson().fromJson(Files.readString(file), JsonObject.class);
                o.entrySet().forEach(e -> byName.put(e.getKey().toLowerCase(Locale.ROOT),
                        new GameProfile(UUID.fromString(e.getValue().getAsString()), e.getKey())));
            }
        } catch (Exception e) {
            System.err.println("usercache.json unreadable: " + e);
        }
    }

    public synchronized void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        JsonObject o = new JsonObject();
        byName.values().forEach(p -> o.addProperty(p.getName(), p.getId().toString()));
        try {
            Files.writeString(file, o.toString());
        } catch (Exception e) {
            System.err.println("usercache.json not written: " + e);
        }
    }

    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
