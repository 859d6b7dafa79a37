// Stand-in for the Bukkit API's org.bukkit.entity.Item (plain replacement for the Minecraft server).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
