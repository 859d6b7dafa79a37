// Stand-in for the Bukkit API's org.bukkit.event.entity.CreatureSpawnEvent (plain replacement for the Minecraft server).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * Not Cancellable here, unlike Bukkit's CreatureSpawnEvent.
 */
public class CreatureSpawnEvent extends EntityEvent {
    public CreatureSpawnEvent(LivingEntity entity) { super(entity); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
