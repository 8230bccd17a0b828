// Stand-in for the Paper server API (not the real one): nested values under '.'-separated paths.
// A getter with a fallback reads the file alone (as Paper's do); the others fall back to the
// attached defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration {

    protected final Map<String, Object> root = new LinkedHashMap<>();
    private final Options options = new Options();
    private FileConfiguration defaults;

    private Object get(String path) {
        Object value = own(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String fallback) {
        Object value = own(path);
        return value == null ? fallback : value.toString();
    }

    public int getInt(String path, int fallback) {
        return own(path) instanceof Number number ? number.intValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return own(path) instanceof Boolean value ? value : fallback;
    }

    public List<String> getStringList(String path) {
        List<String> values = new ArrayList<>();
        for (Object value : list(path)) {
            if (value != null && !(value instanceof Map) && !(value instanceof List)) {
                values.add(value.toString());
            }
        }
        return values;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> values = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof Number number) {
                values.add(number.intValue());
            } else if (value instanceof String text) {
                try {
                    values.add(Integer.parseInt(text.trim()));
                } catch (NumberFormatException ignored) {
                    // Not a number: skipped.
                }
            }
        }
        return values;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> values = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof Map<?, ?> map) {
                values.add(map);
            }
        }
        return values;
    }

    /** Null when the path holds no section; its keys are the file's and the defaults'. */
    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map)) {
            return null;
        }
        return new ConfigurationSection() {
            @Override
            public Set<String> getKeys(boolean deep) {
                Set<String> keys = new LinkedHashSet<>();
                if (own(path) instanceof Map<?, ?> map) {
                    map.keySet().forEach(key -> keys.add(key.toString()));
                }
                // The defaults' keys are always added here, while Bukkit adds them only when
                // copyDefaults is on.
                if (defaults != null && defaults.own(path) instanceof Map<?, ?> map) {
                    map.keySet().forEach(key -> keys.add(key.toString()));
                }
                return keys;
            }

            @Override
            public String getString(String key) {
                return FileConfiguration.this.getString(path + "." + key);
            }
        };
    }

    /** With ignoreDefault, only the file's own values count. */
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? own(path) : get(path)) != null;
    }

    /** A null value removes the key. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                if (value == null) {
                    return;
                }
                node.put(keys[i], new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Options options() {
        return options;
    }

    /** Writes the values, with the defaults' missing keys when copyDefaults is on. */
    public void save(File file) throws IOException {
        Map<String, Object> values = options.copyDefaults && defaults != null ? merge(defaults.root, root) : root;
        write(file, values);
    }

    protected abstract void write(File file, Map<String, Object> values) throws IOException;

    private Object own(String path) {
        Object node = root;
        // An empty path looks up the key "" and so gives null, while Bukkit returns the section
        // itself for an empty path.
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> values ? values : List.of();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> values) {
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object fallback = merged.get(entry.getKey());
            merged.put(entry.getKey(), entry.getValue() instanceof Map && fallback instanceof Map
                    ? merge((Map<String, Object>) fallback, (Map<String, Object>) entry.getValue())
                    : entry.getValue());
        }
        return merged;
    }

    public static final class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean copyDefaults) {
            this.copyDefaults = copyDefaults;
            return this;
        }
    }
}
