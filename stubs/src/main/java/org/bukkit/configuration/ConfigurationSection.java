// Stand-in for the Paper server API (not the real one): one section of a configuration.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    String getString(String path);
}
