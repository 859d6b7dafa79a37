// Stand-in for the Bukkit API's org.bukkit.command.CommandSender (plain replacement for the Minecraft server).
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
