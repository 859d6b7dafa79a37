// Stand-in for the Bukkit API's org.bukkit.event.EventPriority (plain replacement for the Minecraft server).
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
