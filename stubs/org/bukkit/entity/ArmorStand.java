// Stand-in for the Bukkit API's org.bukkit.entity.ArmorStand (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);
    void setMarker(boolean marker);
    void setSmall(boolean small);
}
