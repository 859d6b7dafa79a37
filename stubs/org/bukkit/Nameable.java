// Stand-in for the Bukkit API's org.bukkit.Nameable (plain replacement for the Minecraft server).
package org.bukkit;

public interface Nameable {
    String getCustomName();
    void setCustomName(String name);
}
