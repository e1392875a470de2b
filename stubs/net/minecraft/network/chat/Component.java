/* Stand-in for Minecraft's chat component: plain text with a style and appended parts. */
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    String getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The text of this part and all appended parts, without formatting. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(c::append);
        return c;
    }
}
