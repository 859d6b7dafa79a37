// Stand-in implementation of the Bukkit API's World: entities, blocks (flat ground below y=ground) and recorded effects.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Imitates a Bukkit World in memory: blocks are made on first access (grass below ground, air
 * above), only a fixed set of entity types can be spawned, and sounds and particles are only
 * recorded as text in the effects list instead of being shown to players.
 */
public class StandInWorld implements World {
    private final String name;
    final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<List<Integer>, StandInBlock> blocks = new HashMap<>();
    private final List<String> effects = new CopyOnWriteArrayList<>();
    public int ground = 64;

    public StandInWorld(String name) { this.name = name; }

    public String getName() { return name; }

    public List<String> getEffects() { return effects; }

    static void fire(Event event) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().callEvent(event);
    }

    public synchronized StandInBlock getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new StandInBlock(this, x, y, z, y < ground ? Material.GRASS_BLOCK : Material.AIR));
    }

    public Chunk getChunkAt(Location location) { return () -> true; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (Entity e : entities)
            if (cls.isInstance(e)) list.add(cls.cast(e));
        return list;
    }

    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities) {
            Location o = e.getLocation();
            if (Math.abs(o.getX() - l.getX()) <= x && Math.abs(o.getY() - l.getY()) <= y && Math.abs(o.getZ() - l.getZ()) <= z)
                list.add(e);
        }
        return list;
    }

    public Entity spawnEntity(Location l, EntityType type) {
        StandInEntity e = switch (type) {
            case ARMOR_STAND -> new StandInLiving.Stand(l);
            case BAT -> new StandInLiving(type, UUID.randomUUID(), l);
            case HORSE -> new StandInAnimal.Tame(type, l);
            case PARROT -> new StandInAnimal.Sit(type, l);
            case WOLF -> new StandInAnimal.WolfKind(l);
            case CAT -> new StandInAnimal.CatKind(l);
            case DONKEY -> new StandInAnimal.DonkeyKind(l);
            case MULE -> new StandInAnimal.MuleKind(l);
            case LLAMA, TRADER_LLAMA -> new StandInAnimal.LlamaKind(type, l);
            case PIG -> new StandInAnimal.PigKind(l);
            case STRIDER -> new StandInAnimal.Steer(type, l);
            case SHEEP -> new StandInAnimal.SheepKind(l);
            case BEE -> new StandInAnimal.BeeKind(l);
            case CHICKEN, COW, FOX, GOAT, MUSHROOM_COW, OCELOT, PANDA, POLAR_BEAR, RABBIT, TURTLE -> new StandInAnimal(type, l);
            // Types not listed here throw, while Bukkit can spawn any spawnable entity type.
            default -> throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        };
        if (e instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living);
            fire(event);
            if (event instanceof Cancellable c && c.isCancelled()) e.remove();
        }
        return e;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return new StandInEntity.Drop(location, item.clone());
    }

    void effect(String what, Location l, Object data, String to) {
        effects.add(String.format(Locale.ROOT, "%s at %.2f %.2f %.2f", what, l.getX(), l.getY(), l.getZ())
                + (data == null ? "" : " " + data) + (to == null ? "" : " to " + to));
    }

    void particle(Particle particle, Location l, int count, Object data, String to) {
        if (particle == Particle.REDSTONE && !(data instanceof Particle.DustOptions))
            throw new IllegalArgumentException("missing required data class org.bukkit.Particle$DustOptions");
        effect("particle " + particle + " x" + count, l, data, to);
    }

    public void playSound(Location l, Sound sound, float volume, float pitch) { effect("sound " + sound, l, null, null); }

    public void spawnParticle(Particle particle, Location l, int count) { particle(particle, l, count, null, null); }

    /**
     * The spread offsets and the extra value are ignored in this stub, while Bukkit uses them to
     * scatter and speed the particles.
     */
    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra) {
        particle(particle, l, count, null, null);
    }

    public <T> void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra, T data) {
        particle(particle, l, count, data, null);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra) {
        particle(particle, new Location(this, x, y, z), count, null, null);
    }

    @Override
    public String toString() { return "StandInWorld{name=" + name + "}"; }
}
