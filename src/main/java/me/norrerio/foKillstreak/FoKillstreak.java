/*
 * Serves as the plugin's entry point, building every service in dependency order when the plugin
 * is enabled. The four configuration services are created and loaded first, then storage is
 * opened, then the prompt manager, input GUI and GUI manager are built on top of them. Listeners,
 * commands, PlaceholderAPI hooks and the startup update check come last, so they only run once
 * storage is open. The accessor methods let commands reach the shared services. reloadPluginFiles
 * reloads the same service instances in place, so holders of those references see the new values.
 */
package me.norrerio.foKillstreak;

import me.norrerio.foKillstreak.command.AdminCommand;
import me.norrerio.foKillstreak.command.PlayerCommand;
import me.norrerio.foKillstreak.config.ConfigService;
import me.norrerio.foKillstreak.config.DialogConfigService;
import me.norrerio.foKillstreak.config.GuiConfigService;
import me.norrerio.foKillstreak.config.MessageService;
import me.norrerio.foKillstreak.data.StreakStorage;
import me.norrerio.foKillstreak.gui.ChatPromptManager;
import me.norrerio.foKillstreak.gui.KillstreakGuiManager;
import me.norrerio.foKillstreak.input.InputGuiService;
import me.norrerio.foKillstreak.input.InputGuiServiceFactory;
import me.norrerio.foKillstreak.listener.AdminJoinListener;
import me.norrerio.foKillstreak.listener.KillstreakListener;
import me.norrerio.foKillstreak.placeholder.KillstreakPlaceholderExpansion;
import me.norrerio.foKillstreak.update.ModrinthUpdateChecker;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoKillstreak extends JavaPlugin {

    private ConfigService configService;
    private DialogConfigService dialogConfigService;
    private GuiConfigService guiConfigService;
    private MessageService messageService;
    private StreakStorage streakStorage;
    private ChatPromptManager chatPromptManager;
    private KillstreakGuiManager guiManager;
    private ModrinthUpdateChecker updateChecker;
    private InputGuiService inputGuiService;

    @Override
    public void onEnable() {
        this.configService = new ConfigService(this);
        this.dialogConfigService = new DialogConfigService(this);
        this.guiConfigService = new GuiConfigService(this);
        this.messageService = new MessageService(this);
        // The services are loaded only after all four exist, and before anything that is handed
        // these instances is constructed.
        this.configService.load();
        this.dialogConfigService.load();
        this.guiConfigService.load();
        this.messageService.load();
        this.updateChecker = new ModrinthUpdateChecker(this, messageService);
        this.streakStorage = new StreakStorage(this);
        // When storage fails to open, the plugin disables itself and returns before listeners,
        // commands or placeholders are registered, so no feature can touch a closed database.
        if (!streakStorage.open()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.chatPromptManager = new ChatPromptManager(this, messageService);
        // This needs chatPromptManager from the line above, so the two must stay in this order.
        this.inputGuiService = InputGuiServiceFactory.create(
                this,
                configService,
                messageService,
                dialogConfigService,
                chatPromptManager
        );
        this.guiManager = new KillstreakGuiManager(this, configService, guiConfigService, messageService, streakStorage, chatPromptManager);

        getServer().getPluginManager().registerEvents(new KillstreakListener(configService, messageService, streakStorage), this);
        getServer().getPluginManager().registerEvents(new AdminJoinListener(updateChecker), this);
        // The prompt manager and GUI manager are themselves listeners, so the same instances that
        // hold prompt and GUI state also receive the events.
        getServer().getPluginManager().registerEvents(chatPromptManager, this);
        getServer().getPluginManager().registerEvents(guiManager, this);

        registerCommands();

        registerPlaceholderApi();

        updateChecker.checkOnStartup();
    }

    @Override
    public void onDisable() {
        // These fields can still be null because onEnable may have returned early after a storage
        // failure.
        if (chatPromptManager != null) {
            chatPromptManager.clear();
        }
        if (streakStorage != null) {
            streakStorage.close();
        }
    }

    /**
     * Reloads the four files in order and returns false if any throws. Files loaded before the
     * failing one keep their new contents. Only the input GUI service is rebuilt; the GUI manager
     * and listeners keep their service references, which now hold the reloaded data.
     */
    public boolean reloadPluginFiles() {
        try {
            configService.load();
            dialogConfigService.load();
            guiConfigService.load();
            messageService.load();
            this.inputGuiService = InputGuiServiceFactory.create(
                    this,
                    configService,
                    messageService,
                    dialogConfigService,
                    chatPromptManager
            );
            return true;
        } catch (RuntimeException exception) {
            getLogger().severe("Failed to reload plugin files: " + exception.getMessage());
            return false;
        }
    }

    public MessageService messages() {
        return messageService;
    }

    public KillstreakGuiManager gui() {
        return guiManager;
    }

    public ModrinthUpdateChecker updateChecker() {
        return updateChecker;
    }

    /**
     * Reload replaces this instance, so callers should fetch it here each time instead of keeping
     * their own copy.
     */
    public InputGuiService inputGui() {
        return inputGuiService;
    }

    private void registerCommands() {
        AdminCommand adminCommand = new AdminCommand(this, messageService, streakStorage);
        // getCommand returns null when the name is not declared for the plugin, and the command is
        // then skipped without any error.
        PluginCommand admin = getCommand("fokillstreakadmin");
        if (admin != null) {
            admin.setExecutor(adminCommand);
            admin.setTabCompleter(adminCommand);
        }

        PlayerCommand playerCommand = new PlayerCommand(messageService, guiManager);
        PluginCommand player = getCommand("killstreak");
        if (player != null) {
            player.setExecutor(playerCommand);
        }
    }

    private void registerPlaceholderApi() {
        // The expansion is only created when PlaceholderAPI is installed; otherwise an info line
        // is logged and placeholders stay off.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            getLogger().info("PlaceholderAPI not found; placeholders disabled.");
            return;
        }

        new KillstreakPlaceholderExpansion(this, streakStorage).register();
    }
}
