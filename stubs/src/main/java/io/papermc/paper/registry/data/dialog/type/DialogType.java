// Stand-in for Paper's dialog API (not the real one): a dialog with a yes and a no button.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public record DialogType(ActionButton yes, ActionButton no) {

    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType(yes, no);
    }
}
