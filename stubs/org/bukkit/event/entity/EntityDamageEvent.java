// Stand-in for the Bukkit API's org.bukkit.event.entity.EntityDamageEvent (plain replacement for the Minecraft server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final double damage;
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityDamageEvent(Entity damagee, double damage) {
        super(damagee);
        this.damage = damage;
    }

    public double getDamage() { return damage; }

    // No armour or effect modifiers in the stand-in: the final damage is the raw damage.
    public double getFinalDamage() { return damage; }
}
