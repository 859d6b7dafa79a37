// Stand-in for the Bukkit API's org.bukkit.RegionAccessor (plain replacement for the Minecraft server).
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface RegionAccessor {
    Entity spawnEntity(Location location, EntityType type);
}
