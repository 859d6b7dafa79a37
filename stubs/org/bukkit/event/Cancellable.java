// Stand-in for the Bukkit API's org.bukkit.event.Cancellable (plain replacement for the Minecraft server).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
