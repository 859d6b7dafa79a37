// Stand-in for the Bukkit API's org.bukkit.event.vehicle.VehicleEnterEvent (plain replacement for the Minecraft server).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Takes any Entity as the vehicle, whereas Bukkit's event extends VehicleEvent and its vehicle is
 * a Vehicle.
 */
public class VehicleEnterEvent extends Event implements Cancellable {
    private final Entity vehicle;
    private final Entity entered;
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public VehicleEnterEvent(Entity vehicle, Entity entered) {
        this.vehicle = vehicle;
        this.entered = entered;
    }

    public Entity getVehicle() { return vehicle; }
    public Entity getEntered() { return entered; }
}
