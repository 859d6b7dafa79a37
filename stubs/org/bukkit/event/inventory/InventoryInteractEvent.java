// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryInteractEvent (plain replacement for the Minecraft server).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;

    /**
     * A plain flag here, whereas in Bukkit cancelling sets the event result to DENY and
     * isCancelled reads that result.
     */
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    protected InventoryInteractEvent(InventoryView view) { super(view); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
}
