// Stand-in for the Paper server API (not the real one): an item with a name and lore.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private ItemMeta meta = new ItemMeta();

    /** The stand-in shows items by name and lore only, so the type is not kept. */
    public ItemStack(Material type) {
    }

    /** A copy: changes count once given back by setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta.copy();
    }
}
