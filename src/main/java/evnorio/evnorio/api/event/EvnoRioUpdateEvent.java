/*
 * Bukkit event for a hunger change on one animal, carrying the old and new values and the animal's
 * AnimalData; listeners can cancel it through the Cancellable flag, which starts false.
 */
package evnorio.evnorio.api.event;

import evnorio.evnorio.AnimalData;

import org.bukkit.entity.Animals;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Called when an animal's hunger is updated
 */
public class EvnoRioUpdateEvent extends EvnoRioEvent implements Cancellable {
    /**
     * This handler list is separate from the base class's, so listeners for this event are kept
     * apart; Bukkit finds it through the static getHandlerList below.
     */
    private static final HandlerList handlers = new HandlerList();
    private final int oldHunger;
    private final int newHunger;
    private final AnimalData data;
    private boolean cancelled;

    public EvnoRioUpdateEvent(Animals animal, int oldHunger, int newHunger, AnimalData data) {
        super(animal);
        this.oldHunger = oldHunger;
        this.newHunger = newHunger;
        this.data = data;
        this.cancelled = false;
    }

    public int getOldHunger() {
        return oldHunger;
    }

    public int getNewHunger() {
        return newHunger;
    }

    public AnimalData getAnimalData() {
        return data;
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

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
