// Stand-in for the Bukkit API's org.bukkit.permissions.Permissible (plain replacement for the Minecraft server).
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String permission);
}
