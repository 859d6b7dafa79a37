// Stand-in for the Bukkit API's org.bukkit.block.Container (plain replacement for the Minecraft server).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
}
