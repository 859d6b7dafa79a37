// Stand-in for the Bukkit API's org.bukkit.entity.Cat (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Cat extends Tameable, Sittable {
}
