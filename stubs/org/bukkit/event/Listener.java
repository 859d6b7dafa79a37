// Stand-in for the Bukkit API's org.bukkit.event.Listener (plain replacement for the Minecraft server).
package org.bukkit.event;

public interface Listener {
}
