/*
 * Captures a player's next chat line as the answer to a pending prompt, so that line does not
 * reach public chat. begin stores a handler pair under the player's UUID, closes the open
 * inventory and shows the prompt text. onChat removes that entry, cancels the message and strips
 * color codes. It then runs the submit handler on the main thread, or the cancel handler when the
 * line is the word cancel. Quitting drops the player's pending prompt, and clear drops all of
 * them.
 */
package me.norrerio.foKillstreak.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import me.norrerio.foKillstreak.config.MessageService;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatPromptManager implements Listener {

    /**
     * Case-insensitive. It matches the ampersand hex form with six digit pairs, the &#rrggbb form
     * and single ampersand codes. The longer hex alternatives come first, so a hex run is removed
     * whole rather than split into single codes.
     */
    private static final Pattern ALTERNATE_COLOR_PATTERN =
            Pattern.compile("(?i)&x(?:&[0-9a-f]){6}|&#[0-9a-f]{6}|&[0-9a-fk-or]");

    private final JavaPlugin plugin;
    private final MessageService messages;
    /**
     * Holds at most one pending prompt per player, so a second begin replaces the first. The map
     * is concurrent because onChat reads it from the asynchronous chat thread.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatPromptManager(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void begin(Player player, String promptMessage, PromptHandler handler) {
        begin(player, promptMessage, handler, null);
    }

    public void begin(Player player, String promptMessage, PromptHandler handler, CancelHandler cancelHandler) {
        prompts.put(player.getUniqueId(), new Prompt(handler, cancelHandler));
        player.closeInventory();
        player.sendMessage(promptMessage);
    }

    public void clear() {
        prompts.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // The entry is removed rather than read, so each prompt consumes exactly one chat line and
        // the player's later lines reach chat normally.
        Prompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) {
            return;
        }

        // Running at LOWEST priority and cancelling here keeps the answer out of public chat
        // before other listeners act on it.
        event.setCancelled(true);
        String input = stripChatColors(event.getMessage()).trim();
        // The chat event fires off the main thread, so the handlers are scheduled onto the main
        // server thread, where Bukkit calls are expected.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = event.getPlayer();
            if (!player.isOnline()) {
                return;
            }
            // After trimming, "cancel" in any letter case aborts the prompt, and the submit
            // handler never receives it.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(messages.get("editor.cancelled"));
                if (prompt.cancelHandler() != null) {
                    prompt.cancelHandler().handle(player);
                }
                return;
            }
            prompt.handler().handle(player, input);
        });
    }

    // A prompt does not outlive the player's session, so a chat line after rejoining reaches chat.
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        prompts.remove(event.getPlayer().getUniqueId());
    }

    @FunctionalInterface
    public interface PromptHandler {
        void handle(Player player, String input);
    }

    @FunctionalInterface
    public interface CancelHandler {
        void handle(Player player);
    }

    private record Prompt(PromptHandler handler, CancelHandler cancelHandler) {
    }

    /*
     * Remove Bukkit legacy formatting plus Spigot's alternate-color hex forms.
     * Example: &x&f&f&0&0&0&0killstreak becomes killstreak.
     */
    private String stripChatColors(String input) {
        String stripped = ChatColor.stripColor(input);
        if (stripped == null) {
            return "";
        }
        return ALTERNATE_COLOR_PATTERN.matcher(stripped).replaceAll("");
    }
}
