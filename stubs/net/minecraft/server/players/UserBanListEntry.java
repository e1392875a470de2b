/* Stand-in for Minecraft's ban entry: profile, creation, source, expiry and reason. */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Date;

public class UserBanListEntry {
    private final GameProfile user;
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    public UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.created = created;
        this.source = source;
        this.expires = expires;
        // A null reason stays null here, while Minecraft substitutes a default operator-ban
        // message.
        this.reason = reason;
    }

    public GameProfile getUser() { return user; }

    public Date getExpires() { return expires; }

    public String getReason() { return reason; }
}
