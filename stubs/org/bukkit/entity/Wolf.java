// Stand-in for the Bukkit API's org.bukkit.entity.Wolf (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Wolf extends Tameable, Sittable {
}
