// Stand-in for the Bukkit API's org.bukkit.OfflinePlayer (plain replacement for the Minecraft server).
package org.bukkit;

import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
    boolean isOnline();
}
