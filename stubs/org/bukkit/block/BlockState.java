// Stand-in for the Bukkit API's org.bukkit.block.BlockState (plain replacement for the Minecraft server).
package org.bukkit.block;

public interface BlockState {
    Block getBlock();
}
