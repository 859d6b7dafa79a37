// Stand-in for the Bukkit API's org.bukkit.command.Command (plain replacement for the Minecraft server).
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
}
