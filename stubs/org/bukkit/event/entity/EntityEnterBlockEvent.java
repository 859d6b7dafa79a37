// Stand-in for the Bukkit API's org.bukkit.event.entity.EntityEnterBlockEvent (plain replacement for the Minecraft server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Carries no block here; Bukkit's event also has getBlock().
 */
public class EntityEnterBlockEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    public EntityEnterBlockEvent(Entity entity) { super(entity); }
}
