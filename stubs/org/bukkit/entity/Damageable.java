// Stand-in for the Bukkit API's org.bukkit.entity.Damageable (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);
    double getHealth();
    void setHealth(double health);
}
