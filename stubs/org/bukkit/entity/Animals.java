// Stand-in for the Bukkit API's org.bukkit.entity.Animals (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Animals extends Ageable {
}
