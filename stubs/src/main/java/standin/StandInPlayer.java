// Stand-in for a player on the Paper server (not the real one): prints what the player sees.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.dialog.DialogLike;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Set<String> denied = new HashSet<>();
    boolean op;
    boolean online;
    Player killer;
    InventoryView view;
    Dialog dialog;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        // Prints the message, with colour codes stripped, to the console and the output list
        // instead of sending it to a client.
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    /** A denied permission is refused; an op has every other one; others get plugin.yml's default. */
    @Override
    public boolean hasPermission(String permission) {
        // Unlike Bukkit, an op here also gets permissions whose plugin.yml default is false or not
        // op, since op alone passes unless the permission is denied.
        return !denied.contains(permission) && (op || server.permittedByDefault(permission));
    }

    public void deny(String permission) {
        denied.add(permission);
    }

    @Override
    public Player getKiller() {
        // Non-null only while StandInServer.kill fires the death event for this player.
        return killer;
    }

    @Override
    public void openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, unlike the Paper server, so listeners cannot cancel
        // the opening.
        closeInventory();
        view = new InventoryView(inventory);
        server.print("[" + name + " sees inventory] " + StandInServer.plain(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            // Filler items carry a blank name and are left out.
            if (meta == null || meta.getDisplayName() == null || meta.getDisplayName().isBlank()) {
                continue;
            }
            StringBuilder line = new StringBuilder("  " + slot + ": " + StandInServer.plain(meta.getDisplayName()));
            meta.getLore().forEach(lore -> line.append(" | ").append(StandInServer.plain(lore)));
            server.print(line.toString());
        }
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            InventoryView closed = view;
            view = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closed, this));
        }
    }

    @Override
    public Spigot spigot() {
        return component -> server.print("[" + name + "] " + StandInServer.plain(component.toPlainText()) + clickTarget(component));
    }

    @Override
    public void showDialog(DialogLike shown) {
        dialog = (Dialog) shown;
        StringBuilder line = new StringBuilder("[" + name + " sees dialog] " + StandInServer.plain(dialog.base().title()));
        dialog.base().body().forEach(body -> line.append(" | ").append(StandInServer.plain(body.text())));
        for (DialogInput input : dialog.base().inputs()) {
            line.append(" | ").append(StandInServer.plain(input.label())).append(": [").append(input.initial()).append(']');
        }
        line.append(" | (").append(StandInServer.plain(dialog.type().yes().label()))
                .append(") (").append(StandInServer.plain(dialog.type().no().label())).append(')');
        server.print(line.toString());
    }

    private static String clickTarget(BaseComponent component) {
        if (component.getClickEvent() != null) {
            return " <click: " + component.getClickEvent().getValue() + ">";
        }
        if (component.getExtra() != null) {
            for (BaseComponent part : component.getExtra()) {
                String target = clickTarget(part);
                if (!target.isEmpty()) {
                    return target;
                }
            }
        }
        return "";
    }
}
