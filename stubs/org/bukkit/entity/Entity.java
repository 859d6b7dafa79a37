// Stand-in for the Bukkit API's org.bukkit.entity.Entity (plain replacement for the Minecraft server).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Entity, this stub does not extend CommandSender, and it declares only part of
 * Bukkit's methods.
 */
public interface Entity extends Metadatable, Nameable, PersistentDataHolder {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    void setGravity(boolean gravity);
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isValid();
    void remove();
    void setCustomNameVisible(boolean visible);
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    Entity getVehicle();
}
