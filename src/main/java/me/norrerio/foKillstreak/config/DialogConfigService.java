/*
 * Loads each bundled dialog file from the dialogs folder, copying the bundled version out when a
 * file is missing. Files are stored under their file name, so text() can look them up. text turns
 * one file into a DialogText, filling each missing key with a fixed default. load must run before
 * text, and calling it again clears the map and reads every file again.
 */
package me.norrerio.foKillstreak.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DialogConfigService {

    private static final String[] DEFAULT_FILES = {
            "cooldown.yml",
            "milestones.yml",
            "reward-search.yml",
            "reward-streak.yml",
            "reward-command.yml"
    };

    private final JavaPlugin plugin;
    private final File folder;
    private final Map<String, FileConfiguration> dialogs = new LinkedHashMap<>();

    public DialogConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "dialogs");
    }

    public void load() {
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create dialogs folder.");
        }

        // Clearing first means a reload reflects only what is on disk now.
        dialogs.clear();
        for (String fileName : DEFAULT_FILES) {
            File file = new File(folder, fileName);
            if (!file.exists()) {
                plugin.saveResource("dialogs/" + fileName, false);
            }
            dialogs.put(fileName, YamlConfiguration.loadConfiguration(file));
        }
    }

    /**
     * An unknown name falls back to the "text-input.yml" entry, and then to the fixed fallback, so
     * callers always get a usable DialogText.
     */
    public DialogText text(String fileName) {
        FileConfiguration config = dialogs.get(fileName);
        if (config == null) {
            config = dialogs.get("text-input.yml");
        }
        if (config == null) {
            return DialogText.fallback();
        }

        return new DialogText(
                config.getString("title", "Input"),
                config.getString("body", "Enter value."),
                config.getString("field-label", "Value"),
                config.getString("placeholder", ""),
                config.getString("confirm", "Save"),
                config.getString("cancel", "Cancel"),
                Math.max(1, config.getInt("max-length", 256))
        );
    }

    public record DialogText(
            String title,
            String body,
            String fieldLabel,
            String placeholder,
            String confirm,
            String cancel,
            int maxLength
    ) {
        private static DialogText fallback() {
            return new DialogText("Input", "Enter value.", "Value", "", "Save", "Cancel", 256);
        }
    }
}
