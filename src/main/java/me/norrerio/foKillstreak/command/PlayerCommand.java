/*
 * Opens the leaderboard GUI for a player holding fokillstreak.use. A sender without the permission
 * gets the no-permission message, and any other sender that is not a player, such as the console,
 * gets the only-player message.
 */
package me.norrerio.foKillstreak.command;

import me.norrerio.foKillstreak.config.MessageService;
import me.norrerio.foKillstreak.gui.KillstreakGuiManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PlayerCommand implements CommandExecutor {

    private final MessageService messages;
    private final KillstreakGuiManager guiManager;

    public PlayerCommand(MessageService messages, KillstreakGuiManager guiManager) {
        this.messages = messages;
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("fokillstreak.use")) {
            sender.sendMessage(messages.get("commands.no-permission"));
            return true;
        }

        // Every path returns true, so Bukkit's own usage text is never shown.
        if (sender instanceof Player player) {
            guiManager.openLeaderboard(player);
            return true;
        }

        sender.sendMessage(messages.get("commands.only-player"));
        return true;
    }
}
