/*
 * Turns player deaths into killstreak updates. On each death the victim's streak may be reset; by
 * default this happens only when another player killed them. A kill by a different player is then
 * checked against a cooldown per killer and victim pair. If the kill is allowed, the cooldown is
 * recorded and the killer's streak grows in storage. Reward commands for the new streak value then
 * run, and a milestone broadcast may follow.
 */
package me.norrerio.foKillstreak.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.norrerio.foKillstreak.config.ConfigService;
import me.norrerio.foKillstreak.config.MessageService;
import me.norrerio.foKillstreak.data.StreakRecord;
import me.norrerio.foKillstreak.data.StreakStorage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class KillstreakListener implements Listener {

    private final ConfigService config;
    private final MessageService messages;
    private final StreakStorage storage;
    /**
     * Keys are "killer:victim" UUID strings and values are expiry times in epoch milliseconds. An
     * entry is removed only when a later lookup finds it expired.
     */
    private final Map<String, Long> sameVictimCooldowns = new ConcurrentHashMap<>();

    public KillstreakListener(ConfigService config, MessageService messages, StreakStorage storage) {
        this.config = config;
        this.messages = messages;
        this.storage = storage;
    }

    /**
     * MONITOR priority runs after other listeners have handled the death.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // The reset runs before the killer checks, so the victim loses their streak even when the
        // kill itself is blocked by cooldown.
        if (shouldResetVictim(killer, victim)) {
            storage.reset(victim);
        }

        // Deaths without a player killer, and self-kills, add no streak.
        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        long remainingCooldown = remainingCooldownSeconds(killer.getUniqueId(), victim.getUniqueId());
        if (remainingCooldown > 0) {
            if (config.getBoolean("same-victim-cooldown.notify-killer", true)) {
                killer.sendMessage(messages.get("killstreak.cooldown-blocked", Map.of(
                        "victim", victim.getName(),
                        "cooldown", String.valueOf(remainingCooldown)
                )));
            }
            return;
        }

        // The cooldown starts from this counted kill. Blocked kills return earlier and never
        // extend it.
        rememberKill(killer.getUniqueId(), victim.getUniqueId());
        StreakRecord record = storage.addKill(killer);
        runRewards(killer, record);
        maybeBroadcastMilestone(killer, record);
    }

    private long remainingCooldownSeconds(UUID killer, UUID victim) {
        if (!config.getBoolean("same-victim-cooldown.enabled", true)) {
            return 0L;
        }
        Long expiresAt = sameVictimCooldowns.get(key(killer, victim));
        if (expiresAt == null) {
            return 0L;
        }
        // Seconds are rounded up, so 1500 ms left reports 2 seconds, and an active cooldown never
        // reports 0.
        long remainingMillis = expiresAt - System.currentTimeMillis();
        if (remainingMillis <= 0L) {
            sameVictimCooldowns.remove(key(killer, victim));
            return 0L;
        }
        return (long) Math.ceil(remainingMillis / 1000.0);
    }

    private void rememberKill(UUID killer, UUID victim) {
        if (!config.getBoolean("same-victim-cooldown.enabled", true)) {
            return;
        }
        int seconds = config.getInt("same-victim-cooldown.seconds", 60);
        if (seconds <= 0) {
            return;
        }
        // Multiplying by 1000L does the math in long, which avoids int overflow. With the default
        // of 60 seconds, the expiry is now plus 60000 ms.
        sameVictimCooldowns.put(key(killer, victim), System.currentTimeMillis() + (seconds * 1000L));
    }

    private void maybeBroadcastMilestone(Player killer, StreakRecord record) {
        if (!config.getBoolean("broadcasts.enabled", true)) {
            return;
        }

        List<Integer> milestones = config.getMilestones();
        // A broadcast happens only when the new streak exactly equals a configured milestone,
        // which is why the milestone placeholder reuses the streak value.
        if (!milestones.contains(record.currentStreak())) {
            return;
        }

        Bukkit.broadcastMessage(messages.get("broadcasts.milestone", Map.of(
                "player", killer.getName(),
                "streak", String.valueOf(record.currentStreak()),
                "best_streak", String.valueOf(record.bestStreak()),
                "milestone", String.valueOf(record.currentStreak())
        )));
    }

    private void runRewards(Player killer, StreakRecord record) {
        for (ConfigService.RewardCommand reward : config.getRewardsForStreak(record.currentStreak())) {
            String command = applyRewardPlaceholders(killer, record, reward.command());
            if (command.isBlank()) {
                continue;
            }
            // The console sender is used when the reward says so. Otherwise the command runs as
            // the killer, with the killer's own permissions.
            Bukkit.dispatchCommand(reward.sender() == ConfigService.RewardSender.CONSOLE
                    ? Bukkit.getConsoleSender()
                    : killer, command);
        }
    }

    /**
     * Both brace and percent placeholder forms are replaced after leading slashes are removed. For
     * a killer named Alex, "/give {player} diamond" becomes "give Alex diamond".
     */
    private String applyRewardPlaceholders(Player killer, StreakRecord record, String command) {
        return stripLeadingSlash(command)
                .replace("{player}", killer.getName())
                .replace("%player%", killer.getName())
                .replace("{uuid}", killer.getUniqueId().toString())
                .replace("%uuid%", killer.getUniqueId().toString())
                .replace("{streak}", String.valueOf(record.currentStreak()))
                .replace("%streak%", String.valueOf(record.currentStreak()))
                .replace("{best_streak}", String.valueOf(record.bestStreak()))
                .replace("%best_streak%", String.valueOf(record.bestStreak()));
    }

    /**
     * Trimming repeats after each slash, so "/ /heal" becomes "heal". A command made only of
     * slashes and spaces becomes empty and is skipped by runRewards.
     */
    private String stripLeadingSlash(String command) {
        String normalized = command.trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }

    private String key(UUID killer, UUID victim) {
        return killer + ":" + victim;
    }

    /**
     * With only-by-player off, every death resets the streak, including environmental deaths and
     * self-kills. With it on, only a death to another player resets it.
     */
    private boolean shouldResetVictim(Player killer, Player victim) {
        if (!config.getBoolean("death-reset.only-by-player", true)) {
            return true;
        }
        return killer != null && !killer.getUniqueId().equals(victim.getUniqueId());
    }
}
