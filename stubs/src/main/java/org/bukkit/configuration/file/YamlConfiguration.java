// Stand-in for the Paper server API (not the real one): a configuration read from and written to
// YAML by snakeyaml. Keys are read back as strings, so "5:" gives the key "5".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** An absent file gives an empty configuration; a file that is not a YAML mapping throws. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException exception) {
            // Bukkit's loadConfiguration logs an unreadable file and returns an empty
            // configuration rather than throwing.
            throw new IllegalArgumentException("Cannot read " + file + ": " + exception.getMessage(), exception);
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        Object loaded = new Yaml().load(reader);
        YamlConfiguration config = new YamlConfiguration();
        if (loaded instanceof Map<?, ?> map) {
            config.root.putAll(stringKeys(map));
        } else if (loaded != null) {
            // Bukkit logs invalid YAML and returns an empty configuration instead of throwing.
            throw new IllegalArgumentException("Top level is not a YAML mapping");
        }
        return config;
    }

    @Override
    protected void write(File file, Map<String, Object> values) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setWidth(Integer.MAX_VALUE);
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, writer);
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> converted = new LinkedHashMap<>();
        map.forEach((key, value) -> converted.put(String.valueOf(key), convert(value)));
        return converted;
    }

    private static Object convert(Object value) {
        if (value instanceof Map<?, ?> map) {
            return stringKeys(map);
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(item -> converted.add(convert(item)));
            return converted;
        }
        return value;
    }
}
