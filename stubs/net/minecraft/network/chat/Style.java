/* Stand-in for Minecraft's chat style: formatting names plus the click and hover events. */
package net.minecraft.network.chat;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;

public record Style(List<ChatFormatting> formats, ClickEvent clickEvent, HoverEvent hoverEvent) {

    public static final Style EMPTY = new Style(List.of(), null, null);

    public Style applyFormats(ChatFormatting... more) {
        return new Style(Stream.concat(formats.stream(), Stream.of(more)).toList(), clickEvent, hoverEvent);
    }

    /**
     * Here a new color is added beside any earlier one in the list; in Minecraft it replaces the
     * old color.
     */
    public Style withColor(ChatFormatting color) { return applyFormats(color); }

    public Style withBold(Boolean bold) { return Boolean.TRUE.equals(bold) ? applyFormats(ChatFormatting.BOLD) : this; }

    public Style withClickEvent(ClickEvent event) { return new Style(formats, event, hoverEvent); }

    public Style withHoverEvent(HoverEvent event) { return new Style(formats, clickEvent, event); }

    public ClickEvent getClickEvent() { return clickEvent; }
}
