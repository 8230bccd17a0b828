// Stand-in for Paper's dialog API (not the real one): a text field of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record DialogInput(String key, int width, Component label, boolean labelVisible, String initial, int maxLength) {

    /** Multi-line options are not used here. */
    public static DialogInput text(String key, int width, Component label, boolean labelVisible, String initial,
                                   int maxLength, Object multilineOptions) {
        return new DialogInput(key, width, label, labelVisible, initial, maxLength);
    }
}
