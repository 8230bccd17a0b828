/*
 * Handles the admin command by first checking the fokillstreak.admin permission, then dispatching
 * on the first argument without regard to case. version, reload and editor take no further
 * arguments, and set takes a player, a streak and a type. Tab completion follows the same argument
 * positions. A set target is looked up among online players, then stored streak records, then the
 * server's offline players. Every path returns true, so Bukkit never prints its own usage text;
 * errors are sent as configured messages instead.
 */
package me.norrerio.foKillstreak.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.norrerio.foKillstreak.FoKillstreak;
import me.norrerio.foKillstreak.config.MessageService;
import me.norrerio.foKillstreak.data.LeaderboardType;
import me.norrerio.foKillstreak.data.StreakRecord;
import me.norrerio.foKillstreak.data.StreakStorage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here is the order in which first-argument suggestions appear.
     */
    private static final List<String> ARGUMENTS = List.of("version", "reload", "editor", "set");
    private static final List<String> STREAK_TYPES = List.of("best", "current");

    private final FoKillstreak plugin;
    private final MessageService messages;
    private final StreakStorage storage;

    public AdminCommand(FoKillstreak plugin, MessageService messages, StreakStorage storage) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before any argument, so unauthorised senders never learn the usage
        // text.
        if (!sender.hasPermission("fokillstreak.admin")) {
            sender.sendMessage(messages.get("commands.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(messages.get("commands.usage-admin"));
            return true;
        }

        // Lowercasing with Locale.ROOT makes "RELOAD" and "reload" match the same case regardless
        // of the server's locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "version" -> {
                if (args.length != 1) {
                    sender.sendMessage(messages.get("commands.usage-admin"));
                    return true;
                }

                plugin.updateChecker().sendVersion(sender);
            }
            case "reload" -> {
                if (args.length != 1) {
                    sender.sendMessage(messages.get("commands.usage-admin"));
                    return true;
                }

                if (plugin.reloadPluginFiles()) {
                    sender.sendMessage(messages.get("commands.reloaded"));
                } else {
                    sender.sendMessage(messages.get("commands.reload-failed"));
                }
            }
            case "editor" -> {
                if (args.length != 1) {
                    sender.sendMessage(messages.get("commands.usage-admin"));
                    return true;
                }
                // The editor is an inventory GUI, so non-player senders get the only-player
                // message instead.
                if (sender instanceof Player player) {
                    plugin.gui().openAdminEditor(player);
                } else {
                    sender.sendMessage(messages.get("commands.only-player"));
                }
            }
            case "set" -> handleSet(sender, args);
            default -> sender.sendMessage(messages.get("commands.usage-admin"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("fokillstreak.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            return matches(ARGUMENTS, args[0]);
        }
        // Only reached when at least two arguments exist, so args[0] is always present here.
        if (args[0].equalsIgnoreCase("set")) {
            return completeSet(args);
        }
        return List.of();
    }

    private List<String> completeSet(String[] args) {
        if (args.length == 2) {
            return matches(knownPlayerSuggestions(), args[1]);
        }
        if (args.length == 3) {
            // These numbers are only hints; handleSet accepts any non-negative int.
            return matches(List.of("0", "5", "10", "25", "50"), args[2]);
        }
        if (args.length == 4) {
            return matches(STREAK_TYPES, args[3]);
        }
        return List.of();
    }

    /**
     * Checks run in a fixed order: argument count, target, number, sign, type. Only the first
     * failure is reported. For example, "set Steve 12 best" stores 12 as Steve's best streak,
     * while "set Steve -1 best" stops at the sign check.
     */
    private void handleSet(CommandSender sender, String[] args) {
        if (args.length != 4) {
            sender.sendMessage(messages.get("commands.usage-set"));
            return;
        }

        TargetPlayer target = resolveTarget(args[1]);
        if (target == null) {
            sender.sendMessage(messages.get("commands.player-not-found"));
            return;
        }

        int streak;
        try {
            // Decimals and values beyond the int range throw here and are reported as an invalid
            // streak.
            streak = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(messages.get("commands.invalid-streak"));
            return;
        }
        if (streak < 0) {
            sender.sendMessage(messages.get("commands.invalid-streak"));
            return;
        }

        LeaderboardType type = parseType(args[3]);
        if (type == null) {
            sender.sendMessage(messages.get("commands.invalid-streak-type"));
            return;
        }

        storage.setStreak(target.uuid(), target.name(), streak, type);
        sender.sendMessage(messages.get("commands.streak-set", Map.of(
                "player", target.name(),
                "streak", String.valueOf(streak),
                "type", type == LeaderboardType.CURRENT ? "current" : "best"
        )));
    }

    /**
     * Returns the first match in order: an online player, then a stored record, then an offline
     * player whose name matches ignoring case. The stored or online name is used, so the casing in
     * messages comes from that source and not from the input. It returns null when nothing
     * matches.
     */
    private TargetPlayer resolveTarget(String input) {
        Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return new TargetPlayer(online.getUniqueId(), online.getName());
        }

        Optional<StreakRecord> stored = storage.findByName(input);
        if (stored.isPresent()) {
            StreakRecord record = stored.get();
            return new TargetPlayer(record.uuid(), record.name());
        }

        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            String name = offlinePlayer.getName();
            // Offline players whose name is unknown are skipped to avoid a null comparison.
            if (name != null && name.equalsIgnoreCase(input)) {
                return new TargetPlayer(offlinePlayer.getUniqueId(), name);
            }
        }

        return null;
    }

    private LeaderboardType parseType(String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "current" -> LeaderboardType.CURRENT;
            case "best" -> LeaderboardType.BEST;
            default -> null;
        };
    }

    /**
     * The LinkedHashSet puts online names first and drops exact duplicates from storage. Names
     * differing only in case both remain.
     */
    private List<String> knownPlayerSuggestions() {
        Set<String> suggestions = new LinkedHashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            suggestions.add(player.getName());
        }
        suggestions.addAll(storage.knownPlayerNames());
        return new ArrayList<>(suggestions);
    }

    /**
     * Filters by prefix ignoring case while keeping each value's original casing and list order.
     * An empty input matches every value.
     */
    private List<String> matches(List<String> values, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(value);
            }
        }
        return matches;
    }

    /**
     * Pairs the UUID that storage is keyed by with the name shown in feedback messages.
     */
    private record TargetPlayer(UUID uuid, String name) {
    }
}
