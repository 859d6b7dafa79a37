/*
 * Shared base for the plugin's Bukkit events: it holds the animal the event concerns and returns
 * the handler list Bukkit looks up through getHandlers and the static getHandlerList.
 */
package evnorio.evnorio.api.event;

import org.bukkit.entity.Animals;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Base class for EvnoRio events
 */
public abstract class EvnoRioEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    protected final Animals animal;

    public EvnoRioEvent(Animals animal) {
        this.animal = animal;
    }

    public Animals getAnimal() {
        return animal;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
