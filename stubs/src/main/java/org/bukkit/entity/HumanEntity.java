// Stand-in for the Paper server API (not the real one): who clicks or closes an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity {

    void openInventory(Inventory inventory);

    void closeInventory();
}
