// Stand-in for the Bukkit API's org.bukkit.inventory.Inventory (plain replacement for the Minecraft server).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    boolean containsAtLeast(ItemStack item, int amount);
    ItemStack[] getContents();
    void clear();
    InventoryHolder getHolder();
}
