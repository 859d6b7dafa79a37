// Stand-in for the Bukkit API's org.bukkit.entity.Sittable (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Sittable {
    void setSitting(boolean sitting);
}
