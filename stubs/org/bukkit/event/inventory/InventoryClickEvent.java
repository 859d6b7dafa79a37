// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryClickEvent (plain replacement for the Minecraft server).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean rightClick;

    // rawSlot counts the top inventory first, then the 36 slots of the player's inventory (27 storage, 9 hotbar).
    public InventoryClickEvent(InventoryView view, int rawSlot, boolean rightClick) {
        super(view);
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public int getRawSlot() { return rawSlot; }
    public boolean isRightClick() { return rightClick; }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
}
