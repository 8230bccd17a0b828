// Stand-in for Paper's dialog API (not the real one): a line of text in a dialog.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component text) {

    public static DialogBody plainMessage(Component text) {
        return new DialogBody(text);
    }
}
