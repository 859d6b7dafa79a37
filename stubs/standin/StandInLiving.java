// Stand-in implementation of the Bukkit API's LivingEntity: health, attributes, AI and death (EntityDeathEvent).
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

public class StandInLiving extends StandInEntity implements LivingEntity {
    private final Map<Attribute, Attr> attributes = new EnumMap<>(Attribute.class);
    double health;
    private boolean ai = true;

    public StandInLiving(EntityType type, UUID uuid, Location location) {
        super(type, uuid, location);
        // Starting and maximum health come from this short table, and every other type gets 10; a
        // real server gives each type its own value, such as 20 for a zombie.
        health = switch (type) {
            case RABBIT -> 3;
            case CHICKEN -> 4;
            case BAT, PARROT -> 6;
            case SHEEP, WOLF -> 8;
            case PLAYER, ARMOR_STAND, PANDA, STRIDER -> 20;
            case HORSE, DONKEY, MULE, LLAMA, TRADER_LLAMA -> 22;
            case TURTLE, POLAR_BEAR -> 30;
            default -> 10;
        };
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new Attr(Attribute.GENERIC_MAX_HEALTH, health));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new Attr(Attribute.GENERIC_MOVEMENT_SPEED, type == EntityType.PLAYER ? 0.1 : 0.25));
    }

    /**
     * Only max health and movement speed exist, so any other attribute gives null, even armor,
     * which every living entity has on a real server.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public double getHealth() { return health; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }

    @Override
    public boolean isValid() { return super.isValid() && health > 0; }

    public void setHealth(double h) {
        double max = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        if (h < 0 || h > max) throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + h + ")");
        health = h;
        if (h == 0 && !removed) die();
    }

    public void damage(double amount) {
        if (health > 0 && !removed) setHealth(Math.max(0, health - amount));
    }

    void die() {
        // Drops start empty, so only items that a handler adds fall to the ground; a real server
        // first fills the list with the entity's loot.
        List<ItemStack> drops = new ArrayList<>();
        StandInWorld.fire(new EntityDeathEvent(this, drops));
        Location l = getLocation();
        for (ItemStack drop : drops) world().dropItemNaturally(l, drop);
        remove();
    }

    class Attr implements AttributeInstance {
        private final Attribute attribute;
        private double base;

        Attr(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        /**
         * The base value is returned with no modifiers applied, unlike Bukkit.
         */
        public double getValue() { return base; }

        public void setBaseValue(double value) {
            base = value;
            if (attribute == Attribute.GENERIC_MAX_HEALTH && health > value) health = value;
        }
    }

    public static class Stand extends StandInLiving implements ArmorStand {
        private boolean visible = true, marker, small;

        Stand(Location location) { super(EntityType.ARMOR_STAND, UUID.randomUUID(), location); }

        public void setVisible(boolean visible) { this.visible = visible; }
        public void setMarker(boolean marker) { this.marker = marker; }
        public void setSmall(boolean small) { this.small = small; }
    }
}
