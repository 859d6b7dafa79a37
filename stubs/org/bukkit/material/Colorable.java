// Stand-in for the Bukkit API's org.bukkit.material.Colorable (plain replacement for the Minecraft server).
package org.bukkit.material;

import org.bukkit.DyeColor;

public interface Colorable {
    DyeColor getColor();
}
