/* Stand-in for Minecraft's ban list, keyed by profile UUID; an expired entry no longer bans. */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserBanList {
    private final Map<java.util.UUID, UserBanListEntry> entries = new ConcurrentHashMap<>();

    public void add(UserBanListEntry entry) { entries.put(entry.getUser().getId(), entry); }

    public void remove(GameProfile profile) { entries.remove(profile.getId()); }

    /**
     * An expired entry is still returned here; Minecraft drops expired entries before the lookup
     * and gives null.
     */
    public UserBanListEntry get(GameProfile profile) { return entries.get(profile.getId()); }

    public boolean isBanned(GameProfile profile) {
        UserBanListEntry e = entries.get(profile.getId());
        return e != null && (e.getExpires() == null || e.getExpires().after(new Date()));
    }
}
