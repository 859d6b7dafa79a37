// Stand-in for the Bukkit API's org.bukkit.Chunk (plain replacement for the Minecraft server).
package org.bukkit;

public interface Chunk {
    boolean isLoaded();
}
