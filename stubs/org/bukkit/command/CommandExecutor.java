// Stand-in for the Bukkit API's org.bukkit.command.CommandExecutor (plain replacement for the Minecraft server).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
