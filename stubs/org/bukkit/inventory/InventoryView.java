// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView (plain replacement for the Minecraft server).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();
    public abstract Inventory getBottomInventory();
    public abstract HumanEntity getPlayer();
    public abstract String getTitle();

    public Inventory getInventory(int rawSlot) {
        int top = getTopInventory().getSize();
        return rawSlot < 0 || rawSlot >= top + 36 ? null : rawSlot < top ? getTopInventory() : getBottomInventory();
    }

    /**
     * Only the plain mapping, with no special cases for crafting or other views as in Bukkit; with
     * a 27-slot top, raw 30 gives 12.
     */
    public int convertSlot(int rawSlot) {
        int i = rawSlot - getTopInventory().getSize();
        return i < 0 ? rawSlot : i < 27 ? i + 9 : i - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }
}
