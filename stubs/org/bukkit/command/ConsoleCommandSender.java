// Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender (plain replacement for the Minecraft server).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
