/*
 * Chooses the text input implementation. The chat fallback is always built first. The Paper dialog
 * service is loaded by name and wrapped around it only when config enables native dialogs and the
 * server supports them. If loading fails, a warning is logged and the chat fallback is returned.
 */
package me.norrerio.foKillstreak.input;

import me.norrerio.foKillstreak.FoKillstreak;
import me.norrerio.foKillstreak.config.ConfigService;
import me.norrerio.foKillstreak.config.DialogConfigService;
import me.norrerio.foKillstreak.config.MessageService;
import me.norrerio.foKillstreak.gui.ChatPromptManager;

public final class InputGuiServiceFactory {

    private InputGuiServiceFactory() {
    }

    public static InputGuiService create(
            FoKillstreak plugin,
            ConfigService config,
            MessageService messages,
            DialogConfigService dialogs,
            ChatPromptManager prompts
    ) {
        boolean configAllowsNative = config.getBoolean("native-dialogs.enabled", true);
        boolean serverSupportsNative = DialogCompatibility.serverSupportsNativeDialogs();
        // configAllowsNative tells the fallback whether it is standing in for dialogs, which turns
        // on its one-time player warning.
        InputGuiService fallback = new ChatPromptInputGuiService(config, messages, prompts, configAllowsNative);

        if (!configAllowsNative || !serverSupportsNative) {
            // Logs a warning only when config asked for dialogs. When config disables them, the
            // fallback is used without any log.
            if (configAllowsNative) {
                plugin.getLogger().warning("Native dialogs enabled but not supported on this server; using chat input fallback.");
            }
            return fallback;
        }

        try {
            // The class is loaded by name, so a server lacking the Paper dialog classes fails
            // here. LinkageError covers that missing-class case.
            Class<?> implementation = Class.forName("me.norrerio.foKillstreak.input.PaperDialogInputGuiService");
            return (InputGuiService) implementation.getConstructor(FoKillstreak.class, DialogConfigService.class, InputGuiService.class)
                    .newInstance(plugin, dialogs, fallback);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Native dialogs failed to initialize; using chat input fallback: " + exception.getMessage());
            return fallback;
        }
    }
}
