// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerJoinEvent (plain replacement for the Minecraft server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
