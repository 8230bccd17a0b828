/*
 * Builds and drives chest menus for a killstreak plugin: a read-only leaderboard view and a chain
 * of admin screens for toggling settings and managing reward commands. Each menu is a fresh
 * inventory. Clicks are recognised by comparing the view title with configured titles, then
 * cancelled and routed by raw slot to a handler. Per-player maps keyed by UUID carry the browser
 * page and search, the chosen reward, the pending streak and the delete target between screens.
 * Text entry goes through the plugin's input GUI, whose callbacks check the input, save through
 * ConfigService and reopen a menu.
 */
package me.norrerio.foKillstreak.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.norrerio.foKillstreak.FoKillstreak;
import me.norrerio.foKillstreak.config.ConfigService;
import me.norrerio.foKillstreak.config.GuiConfigService;
import me.norrerio.foKillstreak.config.MessageService;
import me.norrerio.foKillstreak.data.LeaderboardEntry;
import me.norrerio.foKillstreak.data.LeaderboardType;
import me.norrerio.foKillstreak.data.StreakStorage;
import me.norrerio.foKillstreak.input.InputRequest;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class KillstreakGuiManager implements Listener {

    private static final Material ADMIN_FILLER = Material.GRAY_STAINED_GLASS_PANE;
    /**
     * Three rows of nine, shared by the admin, sender, edit and delete screens, so their slots run
     * from 0 to 26.
     */
    private static final int ADMIN_SIZE = 27;
    /**
     * Each of these constants both places an item in openAdminEditor and matches the click in
     * handleAdminEditorClick, so changing one value moves the button and its action together.
     */
    private static final int SLOT_PLAYER_DEATH_RESET = 4;
    private static final int SLOT_BROADCASTS = 10;
    private static final int SLOT_COOLDOWN_TOGGLE = 12;
    private static final int SLOT_COOLDOWN_SECONDS = 14;
    private static final int SLOT_MILESTONES = 16;
    private static final int SLOT_REWARDS = 20;
    private static final int SLOT_RELOAD = 22;
    private static final int SLOT_CLOSE = 26;
    // Inner slots of the 54-slot reward browser, leaving the border free
    private static final int[] REWARD_CONTENT_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    private final FoKillstreak plugin;
    private final ConfigService config;
    private final GuiConfigService guiConfig;
    private final MessageService messages;
    private final StreakStorage storage;
    /**
     * Remembers the last page and search, so returning from the edit or sender screens restores
     * the same view. Absent entries fall back to page 0 with no search.
     */
    private final Map<UUID, RewardBrowserState> rewardBrowserStates = new ConcurrentHashMap<>();
    /**
     * Names a reward by streak, config key and index rather than holding the object. Every click
     * looks it up again with findReward, so a reward removed meanwhile shows as "reward-missing".
     */
    private final Map<UUID, RewardEditState> rewardEditStates = new ConcurrentHashMap<>();
    /**
     * Holds the streak typed into the streak prompt until a sender is chosen on the sender screen.
     */
    private final Map<UUID, PendingRewardState> pendingRewardStates = new ConcurrentHashMap<>();
    /**
     * Target of the delete confirmation. It is dropped when that screen closes or either of its
     * buttons is used.
     */
    private final Map<UUID, RewardDeleteState> rewardDeleteStates = new ConcurrentHashMap<>();

    public KillstreakGuiManager(FoKillstreak plugin, ConfigService config, GuiConfigService guiConfig,
                                MessageService messages, StreakStorage storage, ChatPromptManager prompts) {
        this.plugin = plugin;
        this.config = config;
        this.guiConfig = guiConfig;
        this.messages = messages;
        this.storage = storage;
    }

    /**
     * Row count is clamped to 3..6, so size is 27..54, and both item slots are clamped into that
     * size by guiSlot.
     */
    public void openLeaderboard(Player player) {
        int size = guiRows("rows", 3) * 9;
        // This title expression must stay identical to the one in onInventoryClick, because that
        // comparison is what stops items being taken from this view.
        Inventory inventory = Bukkit.createInventory(null, size, messages.colorize(guiConfig.getString("title", "&8ꜰᴏᴋɪʟʟꜱᴛʀᴇᴀᴋ")));
        fill(inventory, guiMaterial("filler-material", Material.LIGHT_GRAY_STAINED_GLASS_PANE));

        inventory.setItem(guiSlot("current.slot", 11, size), item(
            guiMaterial("current.material", Material.DIAMOND_SWORD),
            messages.format(guiConfig.getString("current.name", "{theme}ᴄᴜʀʀᴇɴᴛ ᴋɪʟʟꜱᴛʀᴇᴀᴋ"), Map.of()),
            leaderboardLore(player.getUniqueId(), LeaderboardType.CURRENT)
        ));

        inventory.setItem(guiSlot("best.slot", 15, size), item(
            guiMaterial("best.material", Material.NETHER_STAR),
            messages.format(guiConfig.getString("best.name", "{theme}ʙᴇꜱᴛ ᴋɪʟʟꜱᴛʀᴇᴀᴋ"), Map.of()),
            leaderboardLore(player.getUniqueId(), LeaderboardType.BEST)
        ));

        player.openInventory(inventory);
    }

    /**
     * Reopens the browser at the remembered page and search, used whenever a sub-screen returns to
     * the list.
     */
    private void openRewardBrowser(Player player) {
        RewardBrowserState state = rewardBrowserStates.getOrDefault(player.getUniqueId(), new RewardBrowserState(0, ""));
        openRewardBrowser(player, state.page(), state.search());
    }

    private void openRewardBrowser(Player player, int requestedPage, String search) {
        // A null search counts as no search. Surrounding spaces are dropped before filtering and
        // before the search is stored.
        String normalizedSearch = search == null ? "" : search.trim();
        List<ConfigService.RewardCommand> rewards = filteredRewards(normalizedSearch);
        // Example: 0 rewards gives (-1)/28 = 0 with Java's truncating division, 28 gives 27/28 = 0
        // (one page), 29 gives 28/28 = 1 (two pages).
        int maxPage = Math.max(0, (rewards.size() - 1) / REWARD_CONTENT_SLOTS.length);
        // Clamping lets the previous and next buttons pass page-1 or page+1 freely. Page 0 stays
        // 0, and the last page stays last.
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        // Stored before rendering, so rewardAtSlot maps a later click with the same page and
        // search that were drawn.
        rewardBrowserStates.put(player.getUniqueId(), new RewardBrowserState(page, normalizedSearch));

        Inventory inventory = Bukkit.createInventory(null, 54, messages.get("gui.rewards.title"));
        fill(inventory, ADMIN_FILLER);
        if (rewards.isEmpty()) {
            inventory.setItem(22, item(Material.BARRIER, messages.get("gui.rewards.empty-name"), messages.getList("gui.rewards.empty-lore", Map.of())));
        } else {
            // Example: page 1 of 40 rewards gives start 28 and end min(40, 56) = 40, filling the
            // first 12 content slots.
            int start = page * REWARD_CONTENT_SLOTS.length;
            int end = Math.min(rewards.size(), start + REWARD_CONTENT_SLOTS.length);
            for (int i = start; i < end; i++) {
                ConfigService.RewardCommand reward = rewards.get(i);
                // The shown index is the 1-based position in the filtered list, not the reward's
                // index in config.
                inventory.setItem(REWARD_CONTENT_SLOTS[i - start], rewardBrowserItem(reward, i + 1));
            }
        }
        // Bottom-row controls; their slots 45, 46, 48, 49, 50, 52 and 53 must match
        // handleRewardBrowserClick.
        inventory.setItem(45, item(Material.COMPASS, messages.get("gui.rewards.search-name"), messages.getList("gui.rewards.search-lore", Map.of(
            "search", normalizedSearch.isBlank() ? messages.get("gui.rewards.search-none") : normalizedSearch
        ))));
        inventory.setItem(46, item(Material.MILK_BUCKET, messages.get("gui.rewards.clear-search-name"), messages.getList("gui.rewards.clear-search-lore", Map.of())));
        // Previous and next carry the same page lore, showing the current page out of the total in
        // 1-based numbers.
        inventory.setItem(48, item(Material.ARROW, messages.get("gui.rewards.previous-name"), messages.getList("gui.rewards.page-lore", Map.of(
            "page", String.valueOf(page + 1),
            "pages", String.valueOf(maxPage + 1)
        ))));
        inventory.setItem(49, item(Material.EMERALD, messages.get("gui.rewards.add-name"), messages.getList("gui.rewards.add-lore", Map.of())));
        inventory.setItem(50, item(Material.ARROW, messages.get("gui.rewards.next-name"), messages.getList("gui.rewards.page-lore", Map.of(
            "page", String.valueOf(page + 1),
            "pages", String.valueOf(maxPage + 1)
        ))));
        inventory.setItem(52, item(Material.ARROW, messages.get("gui.rewards.back-name"), messages.getList("gui.rewards.back-lore", Map.of())));
        inventory.setItem(53, item(Material.BARRIER, messages.get("gui.rewards.close-name"), messages.getList("gui.rewards.close-lore", Map.of())));
        player.openInventory(inventory);
    }

    private void openRewardSenderSelector(Player player, int streak) {
        // Stored before the screen opens, so handleRewardSenderClick can read the streak.
        // Reopening after a blank command stores it again.
        pendingRewardStates.put(player.getUniqueId(), new PendingRewardState(streak));
        Inventory inventory = Bukkit.createInventory(null, ADMIN_SIZE, messages.get("gui.reward-sender.title"));
        fill(inventory, ADMIN_FILLER);
        // Slots 11, 15, 18 and 26 must match handleRewardSenderClick.
        inventory.setItem(11, item(Material.COMMAND_BLOCK, messages.get("gui.reward-sender.console-name"), messages.getList("gui.reward-sender.console-lore", Map.of("streak", String.valueOf(streak)))));
        inventory.setItem(15, item(Material.PLAYER_HEAD, messages.get("gui.reward-sender.player-name"), messages.getList("gui.reward-sender.player-lore", Map.of("streak", String.valueOf(streak)))));
        inventory.setItem(18, item(Material.ARROW, messages.get("gui.rewards.back-name"), messages.getList("gui.rewards.back-lore", Map.of())));
        inventory.setItem(26, item(Material.BARRIER, messages.get("gui.rewards.close-name"), messages.getList("gui.rewards.close-lore", Map.of())));
        player.openInventory(inventory);
    }

    private void openRewardEdit(Player player, ConfigService.RewardCommand reward) {
        // Passes only the identity triple, so the reward is loaded again from config rather than
        // shown from a possibly stale object.
        openRewardEdit(player, reward.streak(), reward.configKey(), reward.index());
    }

    private void openRewardEdit(Player player, int streak, String configKey, int index) {
        // A reward that no longer exists sends the player back to the browser with a message, and
        // no edit state is stored.
        ConfigService.RewardCommand reward = findReward(streak, configKey, index);
        if (reward == null) {
            player.sendMessage(messages.get("editor.reward-missing"));
            openRewardBrowser(player);
            return;
        }
        // Edit state is written only after the reward is found, so the edit handlers always start
        // from a triple that resolved once.
        rewardEditStates.put(player.getUniqueId(), new RewardEditState(streak, configKey, index));
        Inventory inventory = Bukkit.createInventory(null, ADMIN_SIZE, messages.get("gui.reward-edit.title"));
        fill(inventory, ADMIN_FILLER);
        inventory.setItem(10, item(Material.NETHER_STAR, messages.get("gui.reward-edit.streak-name"), messages.getList("gui.reward-edit.streak-lore", Map.of("streak", String.valueOf(reward.streak())))));
        // The sender lore shows the current sender plus both options, each styled selected or
        // unselected by senderOption.
        inventory.setItem(12, item(Material.REPEATER, messages.get("gui.reward-edit.sender-name"), messages.getList("gui.reward-edit.sender-lore", Map.of(
            "sender", reward.sender().name().toLowerCase(Locale.ROOT),
            "console", senderOption(reward.sender(), ConfigService.RewardSender.CONSOLE),
            "player", senderOption(reward.sender(), ConfigService.RewardSender.PLAYER)
        ))));
        inventory.setItem(14, item(Material.COMMAND_BLOCK, messages.get("gui.reward-edit.command-name"), messages.getList("gui.reward-edit.command-lore", Map.of("command", reward.command()))));
        inventory.setItem(16, item(Material.LAVA_BUCKET, messages.get("gui.reward-edit.delete-name"), messages.getList("gui.reward-edit.delete-lore", Map.of())));
        inventory.setItem(18, item(Material.ARROW, messages.get("gui.rewards.back-name"), messages.getList("gui.rewards.back-lore", Map.of())));
        inventory.setItem(26, item(Material.BARRIER, messages.get("gui.rewards.close-name"), messages.getList("gui.rewards.close-lore", Map.of())));
        player.openInventory(inventory);
    }

    private void openRewardDeleteConfirm(Player player, RewardEditState state) {
        // Looked up again, because the edit screen may have been open while the reward was
        // removed.
        ConfigService.RewardCommand reward = findReward(state.streak(), state.configKey(), state.index());
        if (reward == null) {
            player.sendMessage(messages.get("editor.reward-missing"));
            openRewardBrowser(player);
            return;
        }
        // Copies the edit triple, so cancelling can reopen the edit screen for the same reward.
        rewardDeleteStates.put(player.getUniqueId(), new RewardDeleteState(state.streak(), state.configKey(), state.index()));
        Inventory inventory = Bukkit.createInventory(null, ADMIN_SIZE, messages.get("gui.reward-delete.title"));
        fill(inventory, ADMIN_FILLER);
        inventory.setItem(11, item(Material.LIME_WOOL, messages.get("gui.reward-delete.confirm-name"), messages.getList("gui.reward-delete.confirm-lore", Map.of(
            "streak", String.valueOf(reward.streak()),
            "command", reward.command()
        ))));
        inventory.setItem(15, item(Material.RED_WOOL, messages.get("gui.reward-delete.cancel-name"), messages.getList("gui.reward-delete.cancel-lore", Map.of())));
        player.openInventory(inventory);
    }

    /**
     * Reads every value from config on each call, so reopening after a toggle or save shows the
     * new setting.
     */
    public void openAdminEditor(Player player) {
        Inventory inventory = Bukkit.createInventory(null, ADMIN_SIZE, messages.get("gui.admin.title"));
        fill(inventory, ADMIN_FILLER);

        // These defaults of true match the default used by toggle, so an unset key shows as
        // enabled and the first toggle turns it off.
        boolean playerDeathOnly = config.getBoolean("death-reset.only-by-player", true);
        boolean broadcasts = config.getBoolean("broadcasts.enabled", true);
        boolean cooldown = config.getBoolean("same-victim-cooldown.enabled", true);

        inventory.setItem(SLOT_PLAYER_DEATH_RESET, item(
            playerDeathOnly ? Material.LIME_DYE : Material.RED_DYE,
            messages.get(playerDeathOnly ? "gui.admin.player-death-reset-enabled-name" : "gui.admin.player-death-reset-disabled-name"),
            messages.getList("gui.admin.player-death-reset-lore", Map.of("state", state(playerDeathOnly)))
        ));
        inventory.setItem(SLOT_BROADCASTS, item(
            broadcasts ? Material.LIME_DYE : Material.RED_DYE,
            messages.get(broadcasts ? "gui.admin.broadcasts-enabled-name" : "gui.admin.broadcasts-disabled-name"),
            messages.getList("gui.admin.broadcasts-lore", Map.of("state", state(broadcasts)))
        ));
        inventory.setItem(SLOT_COOLDOWN_TOGGLE, item(
            cooldown ? Material.LIME_DYE : Material.RED_DYE,
            messages.get(cooldown ? "gui.admin.cooldown-enabled-name" : "gui.admin.cooldown-disabled-name"),
            messages.getList("gui.admin.cooldown-lore", Map.of("state", state(cooldown)))
        ));
        inventory.setItem(SLOT_COOLDOWN_SECONDS, item(Material.CLOCK, messages.get("gui.admin.cooldown-seconds-name"), messages.getList("gui.admin.cooldown-seconds-lore", Map.of(
            "seconds", String.valueOf(config.getInt("same-victim-cooldown.seconds", 60))
        ))));
        // Milestones are shown joined with ", ". The milestone prompt pre-fills them joined with
        // "," only.
        inventory.setItem(SLOT_MILESTONES, item(Material.PAPER, messages.get("gui.admin.milestones-name"), messages.getList("gui.admin.milestones-lore", Map.of(
            "milestones", config.getMilestones().stream().map(String::valueOf).collect(Collectors.joining(", "))
        ))));
        inventory.setItem(SLOT_REWARDS, item(Material.CHEST, messages.get("gui.admin.rewards-name"), messages.getList("gui.admin.rewards-lore", Map.of(
            "count", String.valueOf(rewardCount())
        ))));
        inventory.setItem(SLOT_RELOAD, item(Material.EMERALD, messages.get("gui.admin.reload-name"), messages.getList("gui.admin.reload-lore", Map.of())));
        inventory.setItem(SLOT_CLOSE, item(Material.BARRIER, messages.get("gui.admin.close-name"), messages.getList("gui.admin.close-lore", Map.of())));

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks from non-player entities are ignored entirely.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        String title = event.getView().getTitle();
        // Leaderboard view: every click is cancelled and nothing else happens.
        if (title.equals(messages.colorize(guiConfig.getString("title", "&8ꜰᴏᴋɪʟʟꜱᴛʀᴇᴀᴋ")))) {
            event.setCancelled(true);
            return;
        }

        // The permission check covers all five admin titles before any dispatch, so a viewer
        // without it has the menu closed and gets no action.
        if (isAdminEditorTitle(title) && !player.hasPermission("fokillstreak.admin")) {
            event.setCancelled(true);
            player.closeInventory();
            player.sendMessage(messages.get("commands.no-permission"));
            return;
        }

        // Titles are tested in order, so if two configured titles were equal the earlier branch
        // would always win.
        if (title.equals(messages.get("gui.admin.title"))) {
            event.setCancelled(true);
            // Raw slots below the top inventory's size are menu slots. Higher ones are the
            // player's own inventory, which the handlers ignore after the click is cancelled.
            handleAdminEditorClick(player, event.getInventory().getSize(), event.getRawSlot());
            return;
        }

        if (title.equals(messages.get("gui.rewards.title"))) {
            event.setCancelled(true);
            handleRewardBrowserClick(player, event.getRawSlot());
            return;
        }

        if (title.equals(messages.get("gui.reward-sender.title"))) {
            event.setCancelled(true);
            handleRewardSenderClick(player, event.getRawSlot());
            return;
        }

        if (title.equals(messages.get("gui.reward-edit.title"))) {
            event.setCancelled(true);
            handleRewardEditClick(player, event.getRawSlot());
            return;
        }

        if (title.equals(messages.get("gui.reward-delete.title"))) {
            event.setCancelled(true);
            handleRewardDeleteClick(player, event.getRawSlot());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Only the delete target is cleared on close. Browser, edit and pending states stay so
        // later screens can restore them.
        if (event.getView().getTitle().equals(messages.get("gui.reward-delete.title"))) {
            rewardDeleteStates.remove(player.getUniqueId());
        }
    }

    private void handleAdminEditorClick(Player player, int size, int rawSlot) {
        // Rejects clicks outside the top inventory, including the -999 raw slot Bukkit uses for
        // clicks outside the window.
        if (rawSlot < 0 || rawSlot >= size) {
            return;
        }

        if (rawSlot == SLOT_PLAYER_DEATH_RESET) {
            toggle(player, "death-reset.only-by-player", "PvP death resets");
        } else if (rawSlot == SLOT_BROADCASTS) {
            toggle(player, "broadcasts.enabled", "milestone broadcasts");
        } else if (rawSlot == SLOT_COOLDOWN_TOGGLE) {
            toggle(player, "same-victim-cooldown.enabled", "same-victim cooldown");
        } else if (rawSlot == SLOT_COOLDOWN_SECONDS) {
            beginCooldownPrompt(player);
        } else if (rawSlot == SLOT_MILESTONES) {
            beginMilestonesPrompt(player);
        } else if (rawSlot == SLOT_REWARDS) {
            openRewardBrowser(player, 0, "");
        } else if (rawSlot == SLOT_RELOAD) {
            // The editor is reopened whether or not the reload succeeded, so it shows whatever
            // values are now loaded.
            if (plugin.reloadPluginFiles()) {
                player.sendMessage(messages.get("commands.reloaded"));
            } else {
                player.sendMessage(messages.get("commands.reload-failed"));
            }
            openAdminEditor(player);
        } else if (rawSlot == SLOT_CLOSE) {
            player.closeInventory();
        }
    }

    private void handleRewardBrowserClick(Player player, int rawSlot) {
        // The browser is always 54 slots, matching the fixed size in openRewardBrowser.
        if (rawSlot < 0 || rawSlot >= 54) {
            return;
        }
        // Read once, so previous and next step from the page that was last rendered.
        RewardBrowserState state = rewardBrowserStates.getOrDefault(player.getUniqueId(), new RewardBrowserState(0, ""));
        if (rawSlot == 45) {
            beginRewardSearchPrompt(player);
        } else if (rawSlot == 46) {
            player.sendMessage(messages.get("editor.search-cleared"));
            openRewardBrowser(player, 0, "");
        } else if (rawSlot == 48) {
            // Page 0 minus 1 is -1; openRewardBrowser clamps it back to 0.
            openRewardBrowser(player, state.page() - 1, state.search());
        } else if (rawSlot == 49) {
            beginRewardStreakPrompt(player);
        } else if (rawSlot == 50) {
            openRewardBrowser(player, state.page() + 1, state.search());
        } else if (rawSlot == 52) {
            openAdminEditor(player);
        } else if (rawSlot == 53) {
            player.closeInventory();
        } else {
            // Any other slot is tried as a content slot. Border and filler slots, or content slots
            // past the last reward, give null and do nothing.
            ConfigService.RewardCommand reward = rewardAtSlot(rawSlot, state);
            if (reward != null) {
                openRewardEdit(player, reward);
            }
        }
    }

    private void handleRewardSenderClick(Player player, int rawSlot) {
        if (rawSlot < 0 || rawSlot >= ADMIN_SIZE) {
            return;
        }
        // Without a pending streak there is nothing to add, so the player returns to the list.
        PendingRewardState state = pendingRewardStates.get(player.getUniqueId());
        if (state == null) {
            openRewardBrowser(player);
            return;
        }

        // Choosing a sender opens the command prompt. The pending streak is removed only after a
        // successful add or via back or close.
        if (rawSlot == 11) {
            beginAddRewardCommandPrompt(player, state.streak(), ConfigService.RewardSender.CONSOLE);
        } else if (rawSlot == 15) {
            beginAddRewardCommandPrompt(player, state.streak(), ConfigService.RewardSender.PLAYER);
        } else if (rawSlot == 18) {
            pendingRewardStates.remove(player.getUniqueId());
            openRewardBrowser(player);
        } else if (rawSlot == 26) {
            pendingRewardStates.remove(player.getUniqueId());
            player.closeInventory();
        }
    }

    private void handleRewardEditClick(Player player, int rawSlot) {
        if (rawSlot < 0 || rawSlot >= ADMIN_SIZE) {
            return;
        }
        // The edit state is required because the menu items themselves hold no reward identity.
        RewardEditState state = rewardEditStates.get(player.getUniqueId());
        if (state == null) {
            openRewardBrowser(player);
            return;
        }
        ConfigService.RewardCommand reward = findReward(state.streak(), state.configKey(), state.index());
        if (reward == null) {
            player.sendMessage(messages.get("editor.reward-missing"));
            openRewardBrowser(player);
            return;
        }

        if (rawSlot == 12) {
            // Two-way swap: CONSOLE becomes PLAYER and any other sender becomes CONSOLE.
            ConfigService.RewardSender next = reward.sender() == ConfigService.RewardSender.CONSOLE
                ? ConfigService.RewardSender.PLAYER
                : ConfigService.RewardSender.CONSOLE;
            if (config.updateRewardSender(reward.configKey(), reward.index(), next)) {
                player.sendMessage(messages.get("editor.saved", Map.of("setting", "reward sender")));
            } else {
                player.sendMessage(messages.get("editor.save-failed", Map.of("setting", "reward sender")));
            }
            // Reopened with the same triple, so the sender line reflects what was saved, or the
            // old value if saving failed.
            openRewardEdit(player, reward.streak(), reward.configKey(), reward.index());
        } else if (rawSlot == 14) {
            beginEditRewardCommandPrompt(player, state);
        } else if (rawSlot == 16) {
            openRewardDeleteConfirm(player, state);
        } else if (rawSlot == 18) {
            openRewardBrowser(player);
        } else if (rawSlot == 26) {
            player.closeInventory();
        }
    }

    private void handleRewardDeleteClick(Player player, int rawSlot) {
        if (rawSlot < 0 || rawSlot >= ADMIN_SIZE) {
            return;
        }
        RewardDeleteState state = rewardDeleteStates.get(player.getUniqueId());
        if (state == null) {
            openRewardBrowser(player);
            return;
        }

        if (rawSlot == 11) {
            // Looked up once more before removal, so a reward that vanished is reported instead of
            // removing by a stale index.
            ConfigService.RewardCommand reward = findReward(state.streak(), state.configKey(), state.index());
            if (reward == null) {
                player.sendMessage(messages.get("editor.reward-missing"));
            } else if (config.removeReward(reward.configKey(), reward.index())) {
                player.sendMessage(messages.get("editor.reward-deleted", Map.of("streak", String.valueOf(state.streak()))));
            } else {
                player.sendMessage(messages.get("editor.save-failed", Map.of("setting", "reward")));
            }
            // Both delete and edit states are cleared whatever the outcome, because the reward
            // they name was the one being deleted.
            rewardDeleteStates.remove(player.getUniqueId());
            rewardEditStates.remove(player.getUniqueId());
            openRewardBrowser(player);
        } else if (rawSlot == 15) {
            rewardDeleteStates.remove(player.getUniqueId());
            // Cancel returns to the edit screen for the same reward. That screen reports
            // "reward-missing" if it no longer exists.
            openRewardEdit(player, state.streak(), state.configKey(), state.index());
        }
    }

    private void toggle(Player player, String path, String settingName) {
        // Negates the current value with a default of true, so an unset key is saved as false on
        // the first click.
        boolean newValue = !config.getBoolean(path, true);
        if (config.setAndSave(path, newValue)) {
            player.sendMessage(messages.get("editor.saved", Map.of("setting", settingName)));
        } else {
            player.sendMessage(messages.get("editor.save-failed", Map.of("setting", settingName)));
        }
        openAdminEditor(player);
    }

    private void beginCooldownPrompt(Player player) {
        // The two-argument callback gets the player and the submitted text. The no-argument
        // callback reopens the editor with nothing saved.
        plugin.inputGui().openText(player, new InputRequest(
            "cooldown.yml",
            messages.get("editor.prompt-cooldown"),
            null,
            null,
            null,
            String.valueOf(config.getInt("same-victim-cooldown.seconds", 60))
        ), (target, input) -> {
            int seconds;
            // Example: "abc" fails parsing and "0" or "-5" fail the check below, each reopening
            // the editor unsaved, while "90" is saved.
            try {
                seconds = Integer.parseInt(input);
            } catch (NumberFormatException exception) {
                target.sendMessage(messages.get("editor.invalid-number"));
                openAdminEditor(target);
                return;
            }
            if (seconds <= 0) {
                target.sendMessage(messages.get("editor.invalid-number"));
                openAdminEditor(target);
                return;
            }
            if (config.setAndSave("same-victim-cooldown.seconds", seconds)) {
                target.sendMessage(messages.get("editor.saved", Map.of("setting", "cooldown seconds")));
            } else {
                target.sendMessage(messages.get("editor.save-failed", Map.of("setting", "cooldown seconds")));
            }
            openAdminEditor(target);
        }, () -> openAdminEditor(player));
    }

    private void beginMilestonesPrompt(Player player) {
        plugin.inputGui().openText(player, new InputRequest(
            "milestones.yml",
            messages.get("editor.prompt-milestones"),
            null,
            null,
            null,
            config.getMilestones().stream().map(String::valueOf).collect(Collectors.joining(","))
        ), (target, input) -> {
            // An empty result means the input was rejected, since parseMilestones never returns an
            // empty list for input it accepts.
            List<Integer> milestones = parseMilestones(input);
            if (milestones.isEmpty()) {
                target.sendMessage(messages.get("editor.invalid-list"));
                openAdminEditor(target);
                return;
            }
            if (config.setAndSave("broadcasts.milestones", milestones)) {
                target.sendMessage(messages.get("editor.saved", Map.of("setting", "milestones")));
            } else {
                target.sendMessage(messages.get("editor.save-failed", Map.of("setting", "milestones")));
            }
            openAdminEditor(target);
        }, () -> openAdminEditor(player));
    }

    private void beginRewardSearchPrompt(Player player) {
        // Captured when the prompt opens, so cancelling returns to the same page and search.
        RewardBrowserState state = rewardBrowserStates.getOrDefault(player.getUniqueId(), new RewardBrowserState(0, ""));
        plugin.inputGui().openText(player, new InputRequest(
            "reward-search.yml",
            messages.get("editor.prompt-reward-search"),
            null,
            null,
            null,
            state.search()
        ), (target, input) -> {
            target.sendMessage(messages.get("editor.search-applied", Map.of("search", input)));
            // A new search always starts at page 0. Trimming happens in openRewardBrowser, while
            // the confirmation message shows the raw input.
            openRewardBrowser(target, 0, input);
        }, () -> openRewardBrowser(player, state.page(), state.search()));
    }

    private void beginRewardStreakPrompt(Player player) {
        plugin.inputGui().openText(player, new InputRequest(
            "reward-streak.yml",
            messages.get("editor.prompt-reward-streak"),
            null,
            null,
            null,
            ""
        ), (target, input) -> {
            // Non-numbers map to -1, so this single check also rejects text, 0 and negatives.
            int streak = parseIntOrMinusOne(input);
            if (streak <= 0) {
                target.sendMessage(messages.get("editor.invalid-reward-streak"));
                openRewardBrowser(target);
                return;
            }
            openRewardSenderSelector(target, streak);
        }, () -> openRewardBrowser(player));
    }

    private void beginAddRewardCommandPrompt(Player player, int streak, ConfigService.RewardSender sender) {
        plugin.inputGui().openText(player, new InputRequest(
            "reward-command.yml",
            messages.get("editor.prompt-reward-command", Map.of(
                "streak", String.valueOf(streak),
                "sender", sender.name().toLowerCase(Locale.ROOT)
            )),
            null,
            null,
            null,
            ""
        ), (target, input) -> {
            // Example: "  //give @p diamond" becomes "give @p diamond", while "/" alone becomes
            // blank and is rejected.
            String command = normalizeCommand(input);
            if (command.isBlank()) {
                target.sendMessage(messages.get("editor.invalid-reward-command"));
                // Reopening the sender screen stores the pending streak again, so the player can
                // choose a sender and retry.
                openRewardSenderSelector(target, streak);
                return;
            }
            // On success the pending streak is cleared, and the browser opens at page 0 with no
            // search so the whole list is shown.
            if (config.addReward(streak, sender, command)) {
                pendingRewardStates.remove(target.getUniqueId());
                target.sendMessage(messages.get("editor.reward-added", Map.of("streak", String.valueOf(streak))));
                openRewardBrowser(target, 0, "");
            } else {
                target.sendMessage(messages.get("editor.save-failed", Map.of("setting", "reward")));
                // On failure the pending streak is kept and the browser reopens at the remembered
                // page.
                openRewardBrowser(target);
            }
        }, () -> openRewardSenderSelector(player, streak));
    }

    private void beginEditRewardCommandPrompt(Player player, RewardEditState state) {
        // The lookup here only supplies the prompt text and current command. The callbacks act on
        // the state triple captured now.
        ConfigService.RewardCommand reward = findReward(state.streak(), state.configKey(), state.index());
        if (reward == null) {
            player.sendMessage(messages.get("editor.reward-missing"));
            openRewardBrowser(player);
            return;
        }
        plugin.inputGui().openText(player, new InputRequest(
            "reward-command.yml",
            messages.get("editor.prompt-reward-command", Map.of(
                "streak", String.valueOf(reward.streak()),
                "sender", reward.sender().name().toLowerCase(Locale.ROOT)
            )),
            null,
            null,
            null,
            reward.command()
        ), (target, input) -> {
            String command = normalizeCommand(input);
            if (command.isBlank()) {
                target.sendMessage(messages.get("editor.invalid-reward-command"));
                openRewardEdit(target, state.streak(), state.configKey(), state.index());
                return;
            }
            // Saved by config key and index, the same pair findReward uses to locate the reward
            // afterwards.
            if (config.updateRewardCommand(state.configKey(), state.index(), command)) {
                target.sendMessage(messages.get("editor.saved", Map.of("setting", "reward command")));
            } else {
                target.sendMessage(messages.get("editor.save-failed", Map.of("setting", "reward command")));
            }
            openRewardEdit(target, state.streak(), state.configKey(), state.index());
        }, () -> openRewardEdit(player, state.streak(), state.configKey(), state.index()));
    }

    private List<String> leaderboardLore(UUID uuid, LeaderboardType type) {
        // At most ten entries are requested. The loop always adds ten lines, filling missing ranks
        // with the empty template.
        List<LeaderboardEntry> top = storage.top(type, 10);
        List<String> lore = new ArrayList<>();
        for (int rank = 1; rank <= 10; rank++) {
            if (top.size() >= rank) {
                LeaderboardEntry entry = top.get(rank - 1);
                // Filled ranks print the entry's own rank, while empty lines print the loop
                // counter.
                lore.add(messages.format(
                    guiConfig.getString("lines.entry", "{theme}#{rank} {white}{player} {muted}- {theme}{streak}"),
                    Map.of(
                        "rank", String.valueOf(entry.rank()),
                        "player", entry.name(),
                        "streak", String.valueOf(entry.streak())
                    )
                ));
            } else {
                lore.add(messages.format(
                    guiConfig.getString("lines.empty", "{muted}#{rank} Empty"),
                    Map.of("rank", String.valueOf(rank))
                ));
            }
        }
        // An "&r" line adds a visually blank separator before the viewer's own position.
        lore.add(messages.colorize("&r"));
        // A rank above 0 counts as ranked. The shown streak is current or best to match the
        // leaderboard type.
        int rank = storage.rank(uuid, type);
        int streak = type == LeaderboardType.CURRENT ? storage.currentStreak(uuid) : storage.bestStreak(uuid);
        if (rank > 0) {
            lore.add(messages.format(
                guiConfig.getString("lines.position", "{white}Your position: {theme}#{rank} {muted}({streak})"),
                Map.of("rank", String.valueOf(rank), "streak", String.valueOf(streak))
            ));
        } else {
            lore.add(messages.format(
                guiConfig.getString("lines.unranked", "{white}Your position: {muted}Unranked"),
                Map.of()
            ));
        }
        return lore;
    }

    private int rewardCount() {
        return allRewards().size();
    }

    /**
     * Order follows getRewardStreaks and then each streak's list. Paging and rewardAtSlot both
     * rely on this order being the same at render and at click.
     */
    private List<ConfigService.RewardCommand> allRewards() {
        List<ConfigService.RewardCommand> rewards = new ArrayList<>();
        for (int streak : config.getRewardStreaks()) {
            rewards.addAll(config.getRewardsForStreak(streak));
        }
        return rewards;
    }

    private List<ConfigService.RewardCommand> filteredRewards(String search) {
        // Example: query "console" matches the sender part of "5 console say hi". Query "5"
        // matches streak 5, streak 15, or any command containing 5.
        String query = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return allRewards();
        }
        List<ConfigService.RewardCommand> filtered = new ArrayList<>();
        for (ConfigService.RewardCommand reward : allRewards()) {
            String haystack = (reward.streak() + " " + reward.sender().name() + " " + reward.command()).toLowerCase(Locale.ROOT);
            if (haystack.contains(query)) {
                filtered.add(reward);
            }
        }
        return filtered;
    }

    private ItemStack rewardBrowserItem(ConfigService.RewardCommand reward, int displayIndex) {
        return item(
            Material.COMMAND_BLOCK,
            messages.get("gui.rewards.reward-name", Map.of("streak", String.valueOf(reward.streak()))),
            messages.getList("gui.rewards.reward-lore", Map.of(
                "index", String.valueOf(displayIndex),
                "streak", String.valueOf(reward.streak()),
                "sender", reward.sender().name().toLowerCase(Locale.ROOT),
                "command", reward.command()
            ))
        );
    }

    /**
     * The filtered list is rebuilt at click time from the stored search, so a slot maps to
     * whichever reward now sits at that position.
     */
    private ConfigService.RewardCommand rewardAtSlot(int rawSlot, RewardBrowserState state) {
        int contentIndex = contentIndex(rawSlot);
        if (contentIndex < 0) {
            return null;
        }
        // Example: page 1, slot 19 gives content index 7, so reward index is 28+7 = 35.
        int rewardIndex = state.page() * REWARD_CONTENT_SLOTS.length + contentIndex;
        List<ConfigService.RewardCommand> rewards = filteredRewards(state.search());
        if (rewardIndex < 0 || rewardIndex >= rewards.size()) {
            return null;
        }
        return rewards.get(rewardIndex);
    }

    private int contentIndex(int rawSlot) {
        // Linear scan of the 28 slots, giving -1 for border and control slots.
        for (int index = 0; index < REWARD_CONTENT_SLOTS.length; index++) {
            if (REWARD_CONTENT_SLOTS[index] == rawSlot) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Searches only the given streak's list and matches both config key and index. Null means no
     * such reward remains.
     */
    private ConfigService.RewardCommand findReward(int streak, String configKey, int index) {
        for (ConfigService.RewardCommand reward : config.getRewardsForStreak(streak)) {
            if (reward.configKey().equals(configKey) && reward.index() == index) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Picks the selected or unselected template for one sender, filled with its lower-case name.
     */
    private String senderOption(ConfigService.RewardSender selected, ConfigService.RewardSender sender) {
        String key = selected == sender ? "gui.reward-edit.sender-selected" : "gui.reward-edit.sender-unselected";
        return messages.get(key, Map.of("sender", sender.name().toLowerCase(Locale.ROOT)));
    }

    private List<Integer> parseMilestones(String input) {
        // String.split drops trailing empty parts, so "5,10," is accepted. A leading or doubled
        // comma, and empty input, yield an empty part and are rejected.
        String[] parts = input.split(",");
        // A LinkedHashSet drops duplicates, so "10,5,10" keeps 10 and 5 before sorting.
        Set<Integer> parsed = new LinkedHashSet<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                // Any blank, non-numeric, overflowing or non-positive part rejects the whole list
                // rather than skipping that part.
                return List.of();
            }
            try {
                int value = Integer.parseInt(trimmed);
                if (value <= 0) {
                    return List.of();
                }
                parsed.add(value);
            } catch (NumberFormatException exception) {
                return List.of();
            }
        }
        List<Integer> milestones = new ArrayList<>(parsed);
        // Sorted ascending, so "10,5,10" is saved as [5, 10].
        milestones.sort(Integer::compareTo);
        return milestones;
    }

    /**
     * -1 marks invalid input, including values beyond int range, which Integer.parseInt rejects
     * with NumberFormatException.
     */
    private int parseIntOrMinusOne(String input) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private String normalizeCommand(String input) {
        // Trimmed first, then every leading slash is removed with the trim repeated, so "/ /say"
        // becomes "say".
        String command = input.trim();
        while (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        return command;
    }

    /**
     * Maps a boolean to the configured enabled or disabled label used in the admin lore.
     */
    private String state(boolean enabled) {
        return messages.get(enabled ? "gui.admin.state-enabled" : "gui.admin.state-disabled");
    }

    /**
     * Uses the same message keys as the titles set at creation, so these checks stay in line with
     * what the menus show.
     */
    private boolean isAdminEditorTitle(String title) {
        return title.equals(messages.get("gui.admin.title"))
            || title.equals(messages.get("gui.rewards.title"))
            || title.equals(messages.get("gui.reward-sender.title"))
            || title.equals(messages.get("gui.reward-edit.title"))
            || title.equals(messages.get("gui.reward-delete.title"));
    }

    /**
     * The filler has a single-space name, and every slot is overwritten, so it must run before
     * real items are placed.
     */
    private void fill(Inventory inventory, Material material) {
        ItemStack filler = item(material, " ", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * getItemMeta can be null for some materials such as air. Such items are returned with no name
     * or lore.
     */
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A null or unknown configured name falls back. Upper-casing lets lower-case names from config
     * match.
     */
    private Material guiMaterial(String path, Material fallback) {
        String configured = guiConfig.getString(path, fallback.name());
        if (configured == null) {
            return fallback;
        }
        Material material = Material.matchMaterial(configured.toUpperCase(Locale.ROOT));
        return material == null ? fallback : material;
    }

    /**
     * Example: 10 rows clamps to 6 and 1 clamps to 3, so leaderboard size is always 27..54.
     */
    private int guiRows(String path, int fallback) {
        int rows = guiConfig.getInt(path, fallback);
        return Math.max(3, Math.min(6, rows));
    }

    /**
     * An out-of-range configured slot falls back, and the fallback is clamped too. Example:
     * fallback 15 in size 27 stays 15.
     */
    private int guiSlot(String path, int fallback, int inventorySize) {
        int slot = guiConfig.getInt(path, fallback);
        if (slot < 0 || slot >= inventorySize) {
            return Math.max(0, Math.min(inventorySize - 1, fallback));
        }
        return slot;
    }

    /**
     * Page is the clamped page that was last rendered, and search is the trimmed query.
     */
    private record RewardBrowserState(int page, String search) {
    }

    private record RewardEditState(int streak, String configKey, int index) {
    }

    private record PendingRewardState(int streak) {
    }

    private record RewardDeleteState(int streak, String configKey, int index) {
    }
}
