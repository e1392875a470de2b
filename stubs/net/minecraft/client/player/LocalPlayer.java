/* Stand-in for Minecraft's local player on the client: present while connected. */
package net.minecraft.client.player;

public class LocalPlayer {
}
