// Host stand-in for Minecraft's Component: a piece of chat text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    Style getStyle();

    List<Component> getSiblings();

    // The plain text of this component followed by its siblings'.
    String getString();
}
