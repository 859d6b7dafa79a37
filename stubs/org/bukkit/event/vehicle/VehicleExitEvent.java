// Stand-in for the Bukkit API's org.bukkit.event.vehicle.VehicleExitEvent (plain replacement for the Minecraft server).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Takes any Entity as the vehicle, whereas Bukkit's event extends VehicleEvent and its vehicle is
 * a Vehicle.
 */
public class VehicleExitEvent extends Event implements Cancellable {
    private final Entity vehicle;
    private final LivingEntity exited;
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public VehicleExitEvent(Entity vehicle, LivingEntity exited) {
        this.vehicle = vehicle;
        this.exited = exited;
    }

    public Entity getVehicle() { return vehicle; }
    public LivingEntity getExited() { return exited; }
}
