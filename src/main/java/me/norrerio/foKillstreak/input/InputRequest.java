/*
 * Text for one input prompt, used by both dialog and chat.
 */
package me.norrerio.foKillstreak.input;

public record InputRequest(
        String dialogFile,
        String chatPrompt,
        String title,
        String body,
        String fieldLabel,
        String initialValue
) {
}
