// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerQuitEvent (plain replacement for the Minecraft server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player); }
}
