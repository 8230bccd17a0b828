/*
 * Wraps config.yml in the data folder. load copies the bundled file out if it is missing, reads
 * it, and layers the bundled copy underneath as defaults. Reward sections are keyed by one or more
 * streak numbers separated by commas, semicolons or whitespace, and each holds a list of
 * sender/command maps. Edits read a mutable copy of one key's list, change it, and write it back
 * through setAndSave, which saves and then reloads. The config field is null until load has run.
 */
package me.norrerio.foKillstreak.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigService {

    private final JavaPlugin plugin;
    private final File file;
    private FileConfiguration config;

    public ConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "config.yml");
    }

    public void load() {
        if (!file.exists()) {
            plugin.saveResource("config.yml", false);
        }
        this.config = YamlConfiguration.loadConfiguration(file);
        // With the bundled copy set as defaults, a getter asking for a key absent from the file
        // gets the bundled value before the caller's fallback.
        try (InputStream stream = plugin.getResource("config.yml")) {
            if (stream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)
                );
                config.setDefaults(defaults);
                config.options().copyDefaults(true);
            }
        } catch (IOException exception) {
            // Wrapping the close failure in a runtime exception lets reloadPluginFiles catch it
            // and report a failed reload.
            throw new IllegalStateException("Could not load config.yml", exception);
        }
    }

    public boolean getBoolean(String path, boolean fallback) {
        return config.getBoolean(path, fallback);
    }

    public int getInt(String path, int fallback) {
        return config.getInt(path, fallback);
    }

    public String getString(String path, String fallback) {
        return config.getString(path, fallback);
    }

    /**
     * Drops non-positive values, removes duplicates and sorts ascending. For example, [10, 5, 0,
     * 10] becomes [5, 10].
     */
    public List<Integer> getMilestones() {
        List<Integer> configured = config.getIntegerList("broadcasts.milestones");
        Set<Integer> unique = new LinkedHashSet<>();
        for (int milestone : configured) {
            if (milestone > 0) {
                unique.add(milestone);
            }
        }

        List<Integer> milestones = new ArrayList<>(unique);
        milestones.sort(Integer::compareTo);
        return milestones;
    }

    /**
     * Reports each streak that has at least one usable reward. A key such as "5, 10" contributes
     * both 5 and 10. Keys that fail to parse are logged and skipped, and a streak whose entries
     * all lack a valid command or sender is left out.
     */
    public List<Integer> getRewardStreaks() {
        ConfigurationSection section = config.getConfigurationSection("rewards");
        if (section == null) {
            return List.of();
        }

        Set<Integer> unique = new LinkedHashSet<>();
        for (String key : section.getKeys(false)) {
            Set<Integer> streaks = parseRewardStreakKey(key);
            if (streaks.isEmpty()) {
                plugin.getLogger().warning("Ignoring reward with invalid streak key: " + key);
                continue;
            }
            for (int streak : streaks) {
                if (streak > 0 && !getRewardsForStreak(streak).isEmpty()) {
                    unique.add(streak);
                }
            }
        }

        List<Integer> streaks = new ArrayList<>(unique);
        streaks.sort(Integer::compareTo);
        return streaks;
    }

    /**
     * Collects entries from every key whose parsed streaks contain this one, so keys "5" and
     * "5,10" both contribute for streak 5. Each RewardCommand keeps its key and its position in
     * that key's list so the edit methods can find it again.
     */
    public List<RewardCommand> getRewardsForStreak(int streak) {
        if (streak <= 0) {
            return List.of();
        }

        List<RewardCommand> rewards = new ArrayList<>();
        ConfigurationSection section = config.getConfigurationSection("rewards");
        if (section == null) {
            return rewards;
        }

        for (String key : section.getKeys(false)) {
            if (!parseRewardStreakKey(key).contains(streak)) {
                continue;
            }
            List<Map<?, ?>> entries = config.getMapList(rewardPath(key));
            for (int index = 0; index < entries.size(); index++) {
                Map<?, ?> entry = entries.get(index);
                // A missing sender becomes the string "null" here, which parse rejects, so it is
                // treated like any other invalid sender.
                RewardSender sender = RewardSender.parse(String.valueOf(entry.get("sender")));
                Object commandValue = entry.get("command");
                // Entries with a missing, non-string or blank command are dropped without a
                // warning; only a bad sender with a valid command is logged.
                if (commandValue instanceof String command && !command.isBlank()) {
                    if (sender == null) {
                        plugin.getLogger().warning("Ignoring reward for streak " + streak + " with invalid sender: " + entry.get("sender"));
                        continue;
                    }
                    rewards.add(new RewardCommand(streak, key, index, sender, command.trim()));
                }
            }
        }
        return rewards;
    }

    /**
     * Always appends under the plain number key. A streak that only appears inside a combined key
     * such as "5,10" gets a new separate "5" key, not an entry in the combined one.
     */
    public boolean addReward(int streak, RewardSender sender, String command) {
        String rewardKey = String.valueOf(streak);
        List<Map<String, Object>> rewards = getRewardMapList(rewardKey);
        Map<String, Object> reward = new LinkedHashMap<>();
        reward.put("sender", sender.name());
        reward.put("command", command);
        rewards.add(reward);
        return setAndSave(rewardPath(rewardKey), rewards);
    }

    public boolean removeReward(int streak, int index) {
        return removeReward(String.valueOf(streak), index);
    }

    /**
     * index is a position within this key's list, as carried by RewardCommand, and is checked
     * against that list before removal.
     */
    public boolean removeReward(String rewardKey, int index) {
        List<Map<String, Object>> rewards = getRewardMapList(rewardKey);
        if (index < 0 || index >= rewards.size()) {
            return false;
        }
        rewards.remove(index);
        // Writing null deletes the key, so a streak with no rewards left leaves no empty list
        // behind.
        Object value = rewards.isEmpty() ? null : rewards;
        return setAndSave(rewardPath(rewardKey), value);
    }

    public boolean updateRewardSender(int streak, int index, RewardSender sender) {
        return updateRewardSender(String.valueOf(streak), index, sender);
    }

    public boolean updateRewardSender(String rewardKey, int index, RewardSender sender) {
        List<Map<String, Object>> rewards = getRewardMapList(rewardKey);
        if (index < 0 || index >= rewards.size()) {
            return false;
        }
        rewards.get(index).put("sender", sender.name());
        return setAndSave(rewardPath(rewardKey), rewards);
    }

    public boolean updateRewardCommand(int streak, int index, String command) {
        return updateRewardCommand(String.valueOf(streak), index, command);
    }

    public boolean updateRewardCommand(String rewardKey, int index, String command) {
        List<Map<String, Object>> rewards = getRewardMapList(rewardKey);
        if (index < 0 || index >= rewards.size()) {
            return false;
        }
        rewards.get(index).put("command", command);
        return setAndSave(rewardPath(rewardKey), rewards);
    }

    /**
     * On success the file is reloaded, so the in-memory config matches disk with defaults
     * reapplied. On failure the reload discards the unsaved in-memory change, and a failure during
     * that reload is also caught and logged. Either way, failures return false and do not throw.
     */
    public boolean setAndSave(String path, Object value) {
        config.set(path, value);
        try {
            config.save(file);
            load();
            return true;
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().severe("Could not save config.yml: " + exception.getMessage());
            try {
                load();
            } catch (RuntimeException reloadException) {
                plugin.getLogger().severe("Could not restore config.yml after failed save: " + reloadException.getMessage());
            }
            return false;
        }
    }

    /**
     * Copies each entry into a mutable map with string keys, since the lists returned by the
     * config cannot be edited safely. Null keys are dropped. A missing path gives an empty list.
     */
    private List<Map<String, Object>> getRewardMapList(String rewardKey) {
        List<Map<String, Object>> rewards = new ArrayList<>();
        for (Map<?, ?> entry : config.getMapList(rewardPath(rewardKey))) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> value : entry.entrySet()) {
                if (value.getKey() != null) {
                    copy.put(String.valueOf(value.getKey()), value.getValue());
                }
            }
            rewards.add(copy);
        }
        return rewards;
    }

    private String rewardPath(String rewardKey) {
        return "rewards." + rewardKey;
    }

    /**
     * Splits on runs of commas, semicolons and whitespace. A single non-numeric or non-positive
     * part makes the whole key invalid and returns an empty set. For example, "5;10 15" gives {5,
     * 10, 15}, "5,0" gives an empty set, and the empty part produced by a leading separator is
     * skipped.
     */
    private Set<Integer> parseRewardStreakKey(String key) {
        Set<Integer> streaks = new LinkedHashSet<>();
        for (String part : key.split("[,;\\s]+")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                int streak = Integer.parseInt(trimmed);
                if (streak > 0) {
                    streaks.add(streak);
                } else {
                    return Set.of();
                }
            } catch (NumberFormatException exception) {
                return Set.of();
            }
        }
        return streaks;
    }

    public enum RewardSender {
        CONSOLE,
        PLAYER;

        /**
         * Matching ignores case; null or an unknown name returns null instead of throwing.
         */
        public static RewardSender parse(String input) {
            if (input == null) {
                return null;
            }
            try {
                return RewardSender.valueOf(input.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
    }

    public record RewardCommand(int streak, String configKey, int index, RewardSender sender, String command) {
    }
}
