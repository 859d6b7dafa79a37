// Stand-in for the Bukkit API's org.bukkit.entity.Mule (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Mule extends Tameable {
}
