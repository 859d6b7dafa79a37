// Stand-in for the Bukkit API's org.bukkit.entity.Tameable (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Tameable extends Animals {
    void setTamed(boolean tamed);
    AnimalTamer getOwner();
    void setOwner(AnimalTamer owner);
}
