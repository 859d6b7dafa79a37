// Stand-in for the Bukkit API's org.bukkit.entity.Bee (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Bee extends Animals {
}
