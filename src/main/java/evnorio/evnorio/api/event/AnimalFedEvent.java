/*
 * Cancellable event fired when an animal is fed; it carries how much hunger the feed would
 * restore. Like every Bukkit event, it exposes one static HandlerList through both the instance
 * and the static getter.
 */
package evnorio.evnorio.api.event;

import org.bukkit.entity.Animals;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Called when an animal is fed
 */
public class AnimalFedEvent extends EvnoRioEvent implements Cancellable {
    /**
     * Bukkit looks this list up through getHandlerList when listeners register, so it must be
     * static and shared by all instances.
     */
    private static final HandlerList handlers = new HandlerList();
    /**
     * Fixed at construction; a listener can read it but cannot change the amount.
     */
    private final int hungerRestore;
    private boolean cancelled;

    public AnimalFedEvent(Animals animal, int hungerRestore) {
        super(animal);
        this.hungerRestore = hungerRestore;
        this.cancelled = false;
    }

    public int getHungerRestore() {
        return hungerRestore;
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
     * Required by Bukkit's event registration, which finds it by reflection.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
