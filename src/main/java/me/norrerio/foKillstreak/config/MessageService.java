/*
 * Loads messages.yml from the plugin data folder, with the copy bundled in the jar as a
 * read-through fallback, and turns message templates into colored chat text. load() must run
 * before get, getList or format, because messages is null until then. Formatting has three steps.
 * Named tokens from the file's tokens section, backfilled from built-in defaults, are expanded
 * first. Caller placeholders are substituted next, and hex and ampersand color codes are
 * translated last, so placeholder values get colorized as well.
 */
package me.norrerio.foKillstreak.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
    /**
     * Matches a # followed by exactly six hex digits in either case, such as #03fc88, anywhere in
     * the text.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("(?i)#[0-9a-f]{6}");
    /**
     * Bounds token expansion so tokens that refer to each other in a cycle stop after eight passes
     * instead of looping forever.
     */
    private static final int MAX_TOKEN_PASSES = 8;
    private static final Map<String, String> DEFAULT_TOKENS = createDefaultTokens();

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Active token values; insertion order matters because applyTokens replaces them in this order
     * within a single pass.
     */
    private final Map<String, String> tokens = new LinkedHashMap<>();

    private FileConfiguration messages;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
        this.tokens.putAll(DEFAULT_TOKENS);
    }

    public void load() {
        if (!file.exists()) {
            // Passing false keeps an existing file; the bundled copy is written only when none
            // exists yet.
            plugin.saveResource("messages.yml", false);
        }

        messages = YamlConfiguration.loadConfiguration(file);
        try (InputStream stream = plugin.getResource("messages.yml")) {
            if (stream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
                // Defaults make keys missing from the file read through to the bundled copy;
                // copyDefaults(true) writes them into the file when it is saved.
                messages.setDefaults(defaults);
                messages.options().copyDefaults(true);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load messages.yml", exception);
        }
        // Backfilling runs before loadTokens so every built-in token has a value in the file.
        backfillTokenDefaults();
        loadTokens();
    }

    public String get(String path) {
        return get(path, Map.of());
    }

    public String get(String path, Map<String, String> placeholders) {
        // A key missing from the file comes from the bundled copy; a key missing from both yields
        // the key itself, so an unknown path shows up as its path text.
        String value = messages.getString(path);
        return format(value == null ? path : value, placeholders);
    }

    /**
     * A missing path yields an empty list rather than the path text, unlike get.
     */
    public List<String> getList(String path, Map<String, String> placeholders) {
        List<String> formatted = new ArrayList<>();
        for (String line : messages.getStringList(path)) {
            formatted.add(format(line, placeholders));
        }
        return formatted;
    }

    public String format(String value, Map<String, String> placeholders) {
        String formatted = value == null ? "" : value;
        formatted = applyTokens(formatted);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Placeholders are applied after tokens, so a placeholder value containing {theme}
            // stays literal.
            formatted = formatted.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return colorize(formatted);
    }

    public String colorize(String value) {
        Matcher matcher = HEX_PATTERN.matcher(value);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, ChatColor.of(matcher.group()).toString());
        }
        matcher.appendTail(buffer);
        // Hex codes are converted first; then &-codes such as &8 become section-sign color codes.
        return ChatColor.translateAlternateColorCodes('&', buffer.toString());
    }

    private void loadTokens() {
        // Each built-in token takes the file's value if present, otherwise its default.
        tokens.clear();
        for (Map.Entry<String, String> entry : DEFAULT_TOKENS.entrySet()) {
            tokens.put(entry.getKey(), messages.getString("tokens." + entry.getKey(), entry.getValue()));
        }
        ConfigurationSection section = messages.getConfigurationSection("tokens");
        if (section == null) {
            return;
        }
        // Custom tokens defined in the file are added on top of the defaults.
        for (String key : section.getKeys(false)) {
            String value = section.getString(key);
            if (value != null) {
                tokens.put(key, value);
            }
        }
    }

    private void backfillTokenDefaults() {
        boolean changed = false;
        for (Map.Entry<String, String> entry : DEFAULT_TOKENS.entrySet()) {
            String path = "tokens." + entry.getKey();
            // Passing true ignores defaults, so only keys written in the file itself count;
            // otherwise the bundled defaults would make every token look present.
            if (!messages.contains(path, true)) {
                messages.set(path, entry.getValue());
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        try {
            // Saving writes the whole configuration, including any defaults copied in by
            // copyDefaults.
            messages.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not backfill message tokens: " + exception.getMessage());
        }
    }

    // Tokens may reference other tokens, so replace repeatedly until nothing changes.
    private String applyTokens(String value) {
        String formatted = value;
        // Example: {prefix} becomes {theme}FoKillstreak &8» {muted}, and theme and muted come
        // later in the map, so pass 0 yields #03fc88FoKillstreak &8» #a7b8b0. Pass 1 finds no
        // change and returns.
        for (int pass = 0; pass < MAX_TOKEN_PASSES; pass++) {
            String replaced = formatted;
            for (Map.Entry<String, String> entry : tokens.entrySet()) {
                replaced = replaced.replace("{" + entry.getKey() + "}", entry.getValue());
            }
            if (replaced.equals(formatted)) {
                return replaced;
            }
            formatted = replaced;
        }
        return formatted;
    }

    private static Map<String, String> createDefaultTokens() {
        Map<String, String> defaults = new LinkedHashMap<>();
        // prefix refers to theme and muted, which is why applyTokens needs more than one pass.
        defaults.put("prefix", "{theme}FoKillstreak &8» {muted}");
        defaults.put("theme", "#03fc88");
        defaults.put("muted", "#a7b8b0");
        defaults.put("white", "#ffffff");
        defaults.put("good", "#3ecf8e");
        defaults.put("bad", "#ff5d73");
        return defaults;
    }
}
