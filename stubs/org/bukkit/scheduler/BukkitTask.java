// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask (plain replacement for the Minecraft server).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
