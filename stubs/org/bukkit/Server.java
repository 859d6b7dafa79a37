// Stand-in for the Bukkit API's org.bukkit.Server (plain replacement for the Minecraft server).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a small part of Bukkit's Server methods, so calls to any other Server method will
 * not compile against this stub.
 */
public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer[] getOfflinePlayers();

    Entity getEntity(UUID id);

    World getWorld(String name);

    List<World> getWorlds();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
