// Stand-in for Paper's dialog API (not the real one): a dialog's title, body and inputs.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.text.Component;

/**
 * This stub keeps only a title, body, inputs and the escape flag, whereas Paper's DialogBase also
 * carries an external title, a pause flag and an after-action.
 */
public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs, boolean canCloseWithEscape) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();
        private boolean canCloseWithEscape = true;

        private Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            this.canCloseWithEscape = canCloseWithEscape;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, body, inputs, canCloseWithEscape);
        }
    }
}
