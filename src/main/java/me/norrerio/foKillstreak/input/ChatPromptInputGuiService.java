package me.norrerio.foKillstreak.input;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.norrerio.foKillstreak.config.ConfigService;
import me.norrerio.foKillstreak.config.MessageService;
import me.norrerio.foKillstreak.gui.ChatPromptManager;

import org.bukkit.entity.Player;

public final class ChatPromptInputGuiService implements InputGuiService {

    private final ConfigService config;
    private final MessageService messages;
    private final ChatPromptManager prompts;
    /**
     * True when config allowed native dialogs, meaning this instance is serving as their fallback
     * and the warning applies.
     */
    private final boolean fallbackFromNative;
    private final Set<UUID> warnedPlayers = ConcurrentHashMap.newKeySet();

    public ChatPromptInputGuiService(
            ConfigService config,
            MessageService messages,
            ChatPromptManager prompts,
            boolean fallbackFromNative
    ) {
        this.config = config;
        this.messages = messages;
        this.prompts = prompts;
        this.fallbackFromNative = fallbackFromNative;
    }

    @Override
    public void openText(Player player, InputRequest request, InputSubmitHandler onSubmit, Runnable onCancel) {
        warnFallback(player);
        prompts.begin(player, request.chatPrompt(), (target, input) -> onSubmit.handle(target, input), target -> onCancel.run());
    }

    @Override
    public boolean usesNativeDialogs() {
        return false;
    }

    private void warnFallback(Player player) {
        if (!fallbackFromNative || !config.getBoolean("native-dialogs.warn-on-fallback", true)) {
            return;
        }
        // add returns false for a UUID already in the set. The warning therefore shows once per
        // player for the lifetime of this instance, even across rejoins.
        if (warnedPlayers.add(player.getUniqueId())) {
            player.sendMessage(messages.get("native-dialogs.fallback-warning"));
        }
    }
}
