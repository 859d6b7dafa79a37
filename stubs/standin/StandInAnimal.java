// Stand-in implementation of the Bukkit API's Animals and the animal kinds the plugin distinguishes.
package standin;

import java.util.UUID;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mule;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Sittable;
import org.bukkit.entity.Steerable;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;

public class StandInAnimal extends StandInLiving implements Animals {
    private int age;

    public StandInAnimal(EntityType type, Location location) { super(type, UUID.randomUUID(), location); }

    public void setBaby() { if (age >= 0) age = -24000; }

    public boolean isAdult() { return age >= 0; }

    public static class Tame extends StandInAnimal implements Tameable {
        private boolean tamed;
        private AnimalTamer owner;

        public Tame(EntityType type, Location location) { super(type, location); }

        public AnimalTamer getOwner() { return owner; }
        /**
         * Only stores the owner, unlike the server, where a non-null owner also marks the animal
         * tamed and a null owner untames it.
         */
        public void setOwner(AnimalTamer owner) { this.owner = owner; }

        public void setTamed(boolean tamed) {
            this.tamed = tamed;
            if (!tamed) owner = null;
        }
    }

    public static class Sit extends Tame implements Sittable {
        private boolean sitting;

        public Sit(EntityType type, Location location) { super(type, location); }

        public void setSitting(boolean sitting) { this.sitting = sitting; }
    }

    public static class WolfKind extends Sit implements Wolf {
        public WolfKind(Location location) { super(EntityType.WOLF, location); }
    }

    public static class CatKind extends Sit implements Cat {
        public CatKind(Location location) { super(EntityType.CAT, location); }
    }

    public static class DonkeyKind extends Tame implements Donkey {
        public DonkeyKind(Location location) { super(EntityType.DONKEY, location); }
    }

    public static class MuleKind extends Tame implements Mule {
        public MuleKind(Location location) { super(EntityType.MULE, location); }
    }

    public static class LlamaKind extends Tame implements Llama {
        public LlamaKind(EntityType type, Location location) { super(type, location); }
    }

    public static class Steer extends StandInAnimal implements Steerable {
        private boolean saddle;

        public Steer(EntityType type, Location location) { super(type, location); }

        public void setSaddle(boolean saddled) { saddle = saddled; }
    }

    public static class PigKind extends Steer implements Pig {
        public PigKind(Location location) { super(EntityType.PIG, location); }
    }

    public static class SheepKind extends StandInAnimal implements Sheep {
        private DyeColor color = DyeColor.WHITE;

        public SheepKind(Location location) { super(EntityType.SHEEP, location); }

        public DyeColor getColor() { return color; }
    }

    public static class BeeKind extends StandInAnimal implements Bee {
        public BeeKind(Location location) { super(EntityType.BEE, location); }
    }
}
