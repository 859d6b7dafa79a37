/*
 * Cancellable event fired when an animal goes from one level to another. It carries both levels
 * and the static HandlerList that Bukkit's event system needs.
 */
package evnorio.evnorio.api.event;

import org.bukkit.entity.Animals;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Called when an animal levels up
 */
public class AnimalLevelUpEvent extends EvnoRioEvent implements Cancellable {
    /**
     * One list shared by all instances; Bukkit reaches it through the static getHandlerList.
     */
    private static final HandlerList handlers = new HandlerList();
    private final int oldLevel;
    private final int newLevel;
    private boolean cancelled;

    /**
     * Both levels are fixed here, so a listener can veto the change but cannot pick a different
     * new level.
     */
    public AnimalLevelUpEvent(Animals animal, int oldLevel, int newLevel) {
        super(animal);
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.cancelled = false;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit calls this by reflection when a listener for this event is registered.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
