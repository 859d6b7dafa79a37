// Stand-in for the Bukkit API's org.bukkit.inventory.PlayerInventory (plain replacement for the Minecraft server).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
}
