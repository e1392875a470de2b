/* Stand-in for Minecraft's hover event: tooltip text, kept but not printed. */
package net.minecraft.network.chat;

public class HoverEvent {
    public enum Action { SHOW_TEXT }

    private final Action action;
    private final Component value;

    public HoverEvent(Action action, Component value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }

    public Component getValue() { return value; }
}
