// Stand-in for the Bukkit API's org.bukkit.entity.Steerable (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Steerable extends Animals {
    void setSaddle(boolean saddled);
}
