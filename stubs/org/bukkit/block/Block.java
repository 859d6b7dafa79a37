// Stand-in for the Bukkit API's org.bukkit.block.Block (plain replacement for the Minecraft server).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();
    Location getLocation();
    Material getType();
    void setType(Material type);
    boolean isEmpty();
    BlockState getState();
}
