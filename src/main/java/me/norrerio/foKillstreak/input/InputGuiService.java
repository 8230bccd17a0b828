/*
 * Contract for asking a player for one line of text, with the answer delivered through a submit
 * handler or a cancel callback.
 */
package me.norrerio.foKillstreak.input;

import org.bukkit.entity.Player;

public interface InputGuiService {

    void openText(Player player, InputRequest request, InputSubmitHandler onSubmit, Runnable onCancel);

    boolean usesNativeDialogs();

    @FunctionalInterface
    interface InputSubmitHandler {
        void handle(Player player, String input);
    }
}
