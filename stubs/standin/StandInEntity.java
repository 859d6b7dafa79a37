// Stand-in implementation of the Bukkit API's Entity (plain replacement for the Minecraft server).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private Location loc;
    private Vector velocity = new Vector(0, 0, 0);
    boolean removed;
    private boolean gravity = true, nameVisible;
    private String customName;
    private StandInEntity vehicle;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final StandInDataContainer data = new StandInDataContainer();

    public StandInEntity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.loc = location.clone();
        world().entities.add(this);
    }

    StandInWorld world() { return (StandInWorld) loc.getWorld(); }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public StandInWorld getWorld() { return world(); }

    /**
     * A rider reports its vehicle's exact x, y and z with its own yaw and pitch, whereas on the
     * server a passenger sits at an offset from its vehicle.
     */
    public Location getLocation() {
        if (vehicle == null) return loc.clone();
        Location v = vehicle.getLocation();
        return new Location(v.getWorld(), v.getX(), v.getY(), v.getZ(), loc.getYaw(), loc.getPitch());
    }

    public void setLocation(Location location) {
        if (location.getWorld() != loc.getWorld() && !removed) {
            world().entities.remove(this);
            ((StandInWorld) location.getWorld()).entities.add(this);
        }
        loc = location.clone();
    }

    public boolean teleport(Location location) {
        if (removed || !passengers.isEmpty()) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        setLocation(location);
        return true;
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public void setGravity(boolean gravity) { this.gravity = gravity; }

    /**
     * Worked out from whether the block just below the feet is solid and whether the entity is
     * riding, not from the on-ground flag the server tracks during movement.
     */
    public boolean isOnGround() {
        Location l = getLocation();
        return vehicle == null && world().getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).getType().isSolid();
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> list = new ArrayList<>(world().getNearbyEntities(getLocation(), x, y, z));
        list.remove(this);
        return list;
    }

    public boolean isValid() { return !removed; }

    public void remove() {
        removed = true;
        world().entities.remove(this);
        for (Entity p : passengers) removePassenger(p);
        if (vehicle != null) vehicle.removePassenger(this);
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public Entity getVehicle() { return vehicle; }

    public boolean addPassenger(Entity passenger) {
        StandInEntity p = (StandInEntity) passenger;
        if (p == this || removed || p.removed || passengers.contains(p)) return false;
        if (p.vehicle != null) p.vehicle.removePassenger(p);
        passengers.add(p);
        p.vehicle = this;
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        StandInEntity p = (StandInEntity) passenger;
        p.loc = p.getLocation();
        p.vehicle = null;
        return true;
    }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }

    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> list = metadata.get(key);
        if (list != null) list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
    }

    public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override
    public String toString() { return type + "#" + id + (customName == null ? "" : "(" + customName + ")"); }

    public static class Drop extends StandInEntity implements Item {
        private final ItemStack item;

        Drop(Location location, ItemStack item) {
            super(EntityType.DROPPED_ITEM, UUID.randomUUID(), location);
            this.item = item;
        }

        public ItemStack getItemStack() { return item; }
    }
}
