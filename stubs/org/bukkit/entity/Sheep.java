// Stand-in for the Bukkit API's org.bukkit.entity.Sheep (plain replacement for the Minecraft server).
package org.bukkit.entity;

import org.bukkit.material.Colorable;

public interface Sheep extends Animals, Colorable {
}
