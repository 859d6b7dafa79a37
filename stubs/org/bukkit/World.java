// Stand-in for the Bukkit API's org.bukkit.World (plain replacement for the Minecraft server).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

/**
 * Declares only part of Bukkit's World methods and spawnParticle overloads, so other calls will
 * not compile against this stub.
 */
public interface World extends RegionAccessor, WorldInfo {
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(Location location);
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, T data);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra);
}
