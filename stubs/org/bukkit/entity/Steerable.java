// Stand-in for the Bukkit API's org.bukkit.entity.Steerable (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Steerable extends Animals {
    boolean hasSaddle();
    void setSaddle(boolean saddled);
}
