// Stand-in for the Bukkit API's org.bukkit.entity.AnimalTamer (plain replacement for the Minecraft server).
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
