// Stand-in for the Paper server (not the real one): loads the plugin jar as a server does, runs
// typed lines and scheduled tasks on one main thread, and prints what each player and the console
// see. Typed lines are listed in the README.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {

    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // This console passes every check, even for permissions whose plugin.yml default is
            // false, which Bukkit refuses to ops and the console.
            return true;
        }
    };
    private volatile boolean stopped;

    /** Plugins live in root/plugins; with placeholderApi, a stand-in PlaceholderAPI is loaded. */
    public StandInServer(File root, boolean placeholderApi) {
        this.root = root;
        Bukkit.setServer(this);
        if (placeholderApi) {
            PlaceholderAPIPlugin api = new PlaceholderAPIPlugin();
            api.init(this, new PluginDescriptionFile(new ByteArrayInputStream(
                    "name: PlaceholderAPI\nversion: stand-in\nmain: none\n".getBytes(StandardCharsets.UTF_8))),
                    new File(root, "plugins/PlaceholderAPI"), logger("PlaceholderAPI"));
            pluginManager.enablePlugin(api);
        }
    }

    /** Reads plugin.yml from the jar (or classes folder), creates its main class and enables it. */
    public JavaPlugin loadPlugin(File jar) throws ReflectiveOperationException, IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(stream);
        }
        permissionDefaults.putAll(description.getPermissionDefaults());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger(description.getName()));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Runs one typed line, then the tasks it scheduled. */
    public void handleLine(String typed) {
        String line = typed.stripLeading();
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words[1]);
                case "quit" -> quit(player(words[1]));
                case "op" -> player(words[1]).op = true;
                case "deny" -> player(words[1]).deny(words[2]);
                case "cmd" -> dispatchCommand(sender(words[1]), words[2]);
                case "tab" -> print("[" + words[1] + " completions] " + complete(sender(words[1]), words[2]));
                case "kill" -> kill(player(words[1]), player(words[2]));
                case "die" -> kill(null, player(words[1]));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2].trim()));
                case "chat" -> chat(player(words[1]), words.length > 2 ? words[2] : "");
                case "dialog" -> answerDialog(player(words[1]), words[2]);
                case "papi" -> print("[papi] " + words[2] + " = " + placeholders().setPlaceholders(player(words[1]), words[2]));
                case "wait" -> runTasks(Long.parseLong(words[1]));
                case "stop" -> stop();
                default -> print("[server] unknown line: " + line);
            }
            runTasks(0);
        } catch (RuntimeException | InterruptedException exception) {
            print("[server] error: " + exception);
        }
    }

    /** Runs the tasks scheduled so far, and those that come within the given milliseconds. */
    public void runTasks(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Runnable task;
        // Tasks run only when this loop drains them, not on each server tick as on Paper; a zero
        // wait takes only the tasks already queued.
        while ((task = scheduler.next(Math.max(0, end - System.currentTimeMillis()))) != null) {
            task.run();
        }
    }

    public void stop() {
        for (StandInPlayer player : players.values()) {
            player.online = false;
        }
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        stopped = true;
    }

    public List<String> output() {
        return output;
    }

    /** A player who joined before joins again as the same player. */
    public StandInPlayer join(String name) {
        return join(players.getOrDefault(name.toLowerCase(Locale.ROOT), new StandInPlayer(this, name)));
    }

    public StandInPlayer join(StandInPlayer player) {
        players.putIfAbsent(player.getName().toLowerCase(Locale.ROOT), player);
        player.online = true;
        print("[server] " + player.getName() + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        player.closeInventory();
        player.dialog = null;
        print("[server] " + player.getName() + " left");
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
    }

    /** A null killer is a death with no killer. */
    public void kill(StandInPlayer killer, StandInPlayer victim) {
        victim.killer = killer;
        try {
            pluginManager.callEvent(new PlayerDeathEvent(victim));
        } finally {
            victim.killer = null;
        }
    }

    public void click(StandInPlayer player, int rawSlot) {
        if (player.view == null) {
            print("[" + player.getName() + "] has no inventory open");
            return;
        }
        pluginManager.callEvent(new InventoryClickEvent(player.view, player, rawSlot));
    }

    public void chat(StandInPlayer player, String message) {
        // Fired on the main thread, unlike Paper, which fires player chat on an async thread; the
        // printed line uses the original message, so a listener's change to it does not show.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("<" + player.getName() + "> " + message);
        }
    }

    /** "confirm <text>" presses the dialog's yes button with that text in its field; "cancel" the no button. */
    public void answerDialog(StandInPlayer player, String answer) {
        Dialog dialog = player.dialog;
        if (dialog == null) {
            print("[" + player.getName() + "] has no dialog open");
            return;
        }
        player.dialog = null;
        String[] parts = answer.split(" ", 2);
        String text = parts.length > 1 ? parts[1] : "";
        ActionButton button = parts[0].equals("confirm") ? dialog.type().yes() : dialog.type().no();
        // Every input key gets the same typed text, unlike Paper, where each input of the dialog
        // reports its own value.
        button.action().callback().accept(key -> text, player);
    }

    /** Suggestions for a partly typed command line; a trailing space starts an empty argument. */
    public List<String> complete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = command(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " has joined");
        }
        return player;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public int broadcastMessage(String message) {
        // Prints once to the output rather than to each player, yet returns the online count as
        // the number of recipients.
        print("[broadcast] " + plain(message));
        return getOnlinePlayers().size();
    }

    /** A plugin's command runs; any other is printed as run by the sender. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = command(parts[0]);
        // A command that no plugin registered is only printed and gives false, whereas Paper would
        // run its own built-in commands.
        if (command == null) {
            String name = sender instanceof Player player ? player.getName() : "console";
            print("[" + name + " runs] " + commandLine);
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    boolean permittedByDefault(String permission) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        return value.equals("true") || value.equals("not op");
    }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    static String plain(String text) {
        return ChatColor.stripColor(text);
    }

    static String plain(Component component) {
        return component instanceof TextComponent text ? text.content() : component.toString();
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(label.toLowerCase(Locale.ROOT));
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    private PlaceholderAPIPlugin placeholders() {
        if (pluginManager.getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin api) {
            return api;
        }
        throw new IllegalStateException("PlaceholderAPI is not loaded");
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Arguments: the plugin jar, then --no-placeholderapi to start without PlaceholderAPI. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), !List.of(args).contains("--no-placeholderapi"));
        server.loadPlugin(new File(args[0]));
        Semaphore handled = new Semaphore(0);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while (!server.stopped && (line = in.readLine()) != null) {
                    String typed = line;
                    server.scheduler.runTask(null, () -> {
                        server.handleLine(typed);
                        handled.release();
                    });
                    handled.acquire();
                }
            } catch (IOException | InterruptedException exception) {
                server.print("[server] input closed: " + exception);
            }
            server.scheduler.runTask(null, server::stop);
        });
        reader.setDaemon(true);
        reader.start();
        while (!server.stopped) {
            Runnable task = server.scheduler.next(1000);
            if (task != null) {
                try {
                    task.run();
                } catch (RuntimeException exception) {
                    server.print("[server] error: " + exception);
                }
            }
        }
        System.exit(0);
    }
}
