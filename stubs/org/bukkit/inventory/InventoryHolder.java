// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryHolder (plain replacement for the Minecraft server).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
