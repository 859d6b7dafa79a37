// Stand-in for the Bukkit API's org.bukkit.entity.Ageable (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    void setBaby();
    boolean isAdult();
}
