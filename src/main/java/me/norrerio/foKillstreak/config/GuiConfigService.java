/*
 * Loads guis/leaderboard.yml, copying the bundled file out first if it is missing, and exposes
 * getters that use the caller's fallback for absent keys. load must run before any getter, because
 * the leaderboard field is null until then.
 */
package me.norrerio.foKillstreak.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class GuiConfigService {

    private static final String LEADERBOARD_FILE = "leaderboard.yml";

    private final JavaPlugin plugin;
    private final File folder;
    private FileConfiguration leaderboard;

    public GuiConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "guis");
    }

    public void load() {
        // A failure to create the folder is only logged; loading still continues.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create guis folder.");
        }

        File file = new File(folder, LEADERBOARD_FILE);
        if (!file.exists()) {
            plugin.saveResource("guis/" + LEADERBOARD_FILE, false);
        }
        // Reassigning the field on each load lets holders of this service see the new file after a
        // reload.
        this.leaderboard = YamlConfiguration.loadConfiguration(file);
    }

    public String getString(String path, String fallback) {
        return leaderboard.getString(path, fallback);
    }

    public int getInt(String path, int fallback) {
        return leaderboard.getInt(path, fallback);
    }

    public List<String> getStringList(String path) {
        return leaderboard.getStringList(path);
    }
}
