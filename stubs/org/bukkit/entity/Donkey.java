// Stand-in for the Bukkit API's org.bukkit.entity.Donkey (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Donkey extends Tameable {
}
