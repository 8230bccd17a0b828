// Stand-in for the Paper server API (not the real one): what a plugin's plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> commands;
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        // A missing key gives the text "null" here; Bukkit rejects such a plugin.yml.
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.commands = yaml.get("commands") instanceof Map<?, ?> map
                ? map.keySet().stream().map(String::valueOf).toList()
                : List.of();
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            // A permission map without default gives "null" here; Bukkit takes op then.
            permissions.forEach((permission, value) -> permissionDefaults.put(String.valueOf(permission),
                    value instanceof Map<?, ?> details ? String.valueOf(details.get("default")) : "op"));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getCommands() {
        return commands;
    }

    /** Permission name to its default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
