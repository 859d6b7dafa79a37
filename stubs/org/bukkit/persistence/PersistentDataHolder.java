// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataHolder (plain replacement for the Minecraft server).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
