// Stand-in for the Bukkit API's org.bukkit.event.block.BlockPistonEvent (plain replacement for the Minecraft server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    protected BlockPistonEvent(Block piston) { super(piston); }
}
