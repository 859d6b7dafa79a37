/*
 * Tests riding animals with the sp command or an empty-hand right-click. animal spawns a creature
 * at a given x and sets the level and hunger the ride checks read: level 6 and hunger 5 of 10
 * pass, and lower values are refused. Steering follows the rider's look. Sneaking ends a ride
 * after a few ticks, and a quit clears the riding marker. A ride also ends by itself once hunger
 * falls below the need.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RidingTest extends PluginTestBase {

    private Animals animal(EntityType type, double x, int level, int hunger) {
        Animals animal = (Animals) server.spawn(type, x, 64, 0);
        AnimalData data = plugin.getOrCreateAnimalData(animal.getUniqueId());
        data.setLevel(level);
        data.setHunger(hunger);
        return animal;
    }

    @Test
    void spAndEmptyHandRightClickStartTheRideLookSteersSneakDismounts() {
        // Level 6 and hunger 10 meet both ride needs.
        Animals cow = animal(EntityType.COW, 2, 6, 10);
        StandInPlayer alex = server.join("Alex", false);

        server.dispatch(alex, "sp");
        assertSame(cow, alex.getVehicle());
        assertEquals("You are riding Cow. Sneak to get off.", last(alex));

        Location at = alex.getLocation();
        // In Minecraft a yaw of -90 faces +x, so looking that way gives the cow a positive x
        // velocity.
        server.move(alex, new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), -90, 0)); // look to +x
        assertTrue(cow.getVelocity().getX() > 0, () -> "velocity " + cow.getVelocity());

        server.sneak(alex, true);
        // Getting off is not immediate, so three ticks pass before the vehicle is checked.
        server.tick(3);
        assertNull(alex.getVehicle());
        assertEquals("You got off.", last(alex));

        Animals sheep = animal(EntityType.SHEEP, -2, 6, 10);
        StandInPlayer bea = server.join("Bea", false);
        // An empty-hand right-click starts a ride just as sp does.
        server.interact(bea, sheep);
        assertSame(sheep, bea.getVehicle());
        assertEquals("You are riding Sheep. Sneak to get off.", last(bea));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void ridesKeepAPetsOwnerAndAQuitRestoresTheAnimal() {
        StandInPlayer alex = server.join("Alex", false);
        Tameable wolf = (Tameable) animal(EntityType.WOLF, 2, 6, 10);
        wolf.setTamed(true);
        wolf.setOwner(alex);
        server.dispatch(alex, "sp");
        assertSame(wolf, alex.getVehicle());
        server.sneak(alex, true);
        server.tick(3);
        assertNull(alex.getVehicle());
        // The wolf's owner is still Alex after the ride, so riding did not replace it.
        assertSame(alex, wolf.getOwner());
        wolf.remove();

        StandInPlayer bea = server.join("Bea", false);
        Tameable llama = (Tameable) animal(EntityType.LLAMA, -2, 6, 10);
        llama.setTamed(true);
        llama.setOwner(bea);
        server.dispatch(bea, "sp");
        assertSame(llama, bea.getVehicle());
        assertSame(bea, llama.getOwner());
        server.quit(bea);
        // Twenty ticks after Bea quits mid-ride, the llama no longer carries the riding metadata.
        server.tick(20);
        assertFalse(llama.hasMetadata("riding"));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void rideRequirementsAnswerAndHold() {
        StandInPlayer alex = server.join("Alex", false);
        server.dispatch(alex, "sp");
        // No animal has been spawned yet.
        assertEquals("No rideable animal nearby.", last(alex));

        Animals young = animal(EntityType.COW, 2, 5, 10);
        server.interact(alex, young);
        // Level 5 is one short of the 6 needed.
        assertEquals("Cow must be level 6 to ride (now 5).", last(alex));

        plugin.getAnimalData(young.getUniqueId()).setLevel(6);
        plugin.getAnimalData(young.getUniqueId()).setHunger(4);
        server.interact(alex, young);
        assertEquals("Cow needs 5/10 hunger to ride (now 4).", last(alex));
        server.dispatch(alex, "sp");
        // sp refuses the same cow at hunger 4 with a different wording than the right-click.
        assertEquals("This animal is too hungry to ride.", last(alex));
        assertNull(alex.getVehicle());
        young.remove();

        // A pig needs a saddle in hand, and the saddle is used up.
        Animals pig = animal(EntityType.PIG, -2, 6, 10);
        server.interact(alex, pig);
        // Without a saddle in hand the pig is not mounted.
        assertNull(alex.getVehicle());
        alex.getInventory().setItemInMainHand(new ItemStack(Material.SADDLE));
        server.dispatch(alex, "sp");
        assertSame(pig, alex.getVehicle());
        // The saddle is taken from the hand, leaving an amount of 0.
        assertEquals(0, alex.getInventory().getItemInMainHand().getAmount());

        StandInPlayer bea = server.join("Bea", false);
        server.interact(bea, pig);
        // A second rider is refused while Alex is still on the pig.
        assertEquals("This animal is already ridden.", last(bea));

        // A ride ends when the animal grows too hungry.
        plugin.getAnimalData(pig.getUniqueId()).setHunger(4);
        // Hunger 4 is below the 5 needed, and after 20 ticks the ride has ended with the exhausted
        // message.
        server.tick(20);
        assertNull(alex.getVehicle());
        assertTrue(alex.getMessages().stream().anyMatch(m -> ChatColor.stripColor(m).equals("Your animal is exhausted.")));
    }
}
