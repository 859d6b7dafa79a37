// Stand-in for the Bukkit API's org.bukkit.generator.WorldInfo (plain replacement for the Minecraft server).
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
}
