// Stand-in for the Bukkit API's org.bukkit.entity.LivingEntity (plain replacement for the Minecraft server).
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;

public interface LivingEntity extends Attributable, Damageable {
    boolean hasAI();
    void setAI(boolean ai);
}
