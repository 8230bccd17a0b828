// Stand-in for the Paper server API (not the real one): an online player.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender, HumanEntity, Audience {

    /** Null when the player did not die by another player's hand. */
    Player getKiller();

    Spigot spigot();

    interface Spigot {
        void sendMessage(BaseComponent component);
    }
}
