/* Stand-in for Minecraft's mutable chat component. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(String text) { this.text = text == null ? "" : text; }

    @Override
    public String getContents() { return text; }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    public MutableComponent append(Component part) { siblings.add(part); return this; }

    public MutableComponent withStyle(ChatFormatting... formats) { style = style.applyFormats(formats); return this; }

    /**
     * Replaces the whole style here, whereas Minecraft merges the given style over the current one
     * and keeps the fields it leaves unset.
     */
    public MutableComponent withStyle(Style newStyle) { style = newStyle; return this; }

    public MutableComponent withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }

    @Override
    public String toString() { return getString(); }
}
