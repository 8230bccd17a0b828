/*
 * On join, a player holding the fokillstreak.admin permission is passed to the update checker,
 * which decides whether to send them an update notice.
 */
package me.norrerio.foKillstreak.listener;

import me.norrerio.foKillstreak.update.ModrinthUpdateChecker;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class AdminJoinListener implements Listener {

    private final ModrinthUpdateChecker updateChecker;

    public AdminJoinListener(ModrinthUpdateChecker updateChecker) {
        this.updateChecker = updateChecker;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (event.getPlayer().hasPermission("fokillstreak.admin")) {
            updateChecker.checkAndNotify(event.getPlayer());
        }
    }
}
