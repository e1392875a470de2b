/* Stand-in for Minecraft's player: profile, level, position and chat. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final GameProfile profile;
    protected Level level;
    protected double x, y, z;
    protected float yRot, xRot;

    protected Player(Level level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public UUID getUUID() { return profile.getId(); }

    public String getScoreboardName() { return profile.getName(); }

    public Level level() { return level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    /**
     * Fixed to true in this stub; in Minecraft a removed player, or one with no health left, is
     * not alive.
     */
    public boolean isAlive() { return true; }

    public abstract void sendSystemMessage(Component message);
}
