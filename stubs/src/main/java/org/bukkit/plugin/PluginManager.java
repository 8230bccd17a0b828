// Stand-in for the Paper server API (not the real one): the loaded plugins and their event
// handlers, called in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /** A plugin whose onEnable throws is logged and disabled, as on a server. */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Error while enabling: " + exception);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable and drops the plugin's handlers; a disabled plugin is not found any more. */
    public void disablePlugin(JavaPlugin plugin) {
        // Bukkit still finds a disabled plugin with getPlugin; here it is removed.
        if (plugins.remove(plugin.getDescription().getName()) != null) {
            handlers.removeIf(handler -> handler.plugin() == plugin);
            plugin.onDisable();
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                    // Bukkit logs a failing handler and goes on to the next one; here the
                    // exception stops the event.
                    throw new IllegalStateException("Event handler failed: " + cause, cause);
                }
            }
        }
    }

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
