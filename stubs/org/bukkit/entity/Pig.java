// Stand-in for the Bukkit API's org.bukkit.entity.Pig (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Pig extends Steerable {
}
