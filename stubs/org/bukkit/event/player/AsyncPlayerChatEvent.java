// Stand-in for the Bukkit API's org.bukkit.event.player.AsyncPlayerChatEvent (plain replacement for the Minecraft server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * The message is fixed and there is no format or recipient set, unlike Bukkit's event, which has
 * setMessage, setFormat and getRecipients.
 */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }
}
