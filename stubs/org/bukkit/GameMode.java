// Stand-in for the Bukkit API's org.bukkit.GameMode (plain replacement for the Minecraft server).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
