/*
 * Checks the two item treatments on a cow. A water bucket is refused until the evnorio thirst
 * command makes the cow thirsty; drinking then empties the bucket. A golden apple is refused until
 * evnorio infect makes the cow sick; it then cures it.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class WaterCureTest extends PluginTestBase {

    @Test
    void waterItemQuenchesThirstAndCureItemHealsSickness() {
        StandInPlayer alex = server.join("Alex", true);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);

        alex.getInventory().setItemInMainHand(new ItemStack(Material.WATER_BUCKET));
        server.interact(alex, cow);
        assertEquals("Cow is not thirsty.", last(alex));
        server.dispatch(alex, "evnorio thirst");
        assertTrue(server.interact(alex, cow).isCancelled());
        assertEquals("Cow drank.", last(alex));
        AnimalData data = plugin.getAnimalData(cow.getUniqueId());
        assertEquals(5, data.getThirst());
        assertEquals(Material.BUCKET, alex.getInventory().getItemInMainHand().getType(), "the bucket is emptied");

        alex.getInventory().setItemInMainHand(new ItemStack(Material.GOLDEN_APPLE, 2));
        server.interact(alex, cow);
        assertEquals("Cow is not sick.", last(alex));
        server.dispatch(alex, "evnorio infect");
        assertTrue(data.isSick());
        server.interact(alex, cow);
        assertEquals("Cow is cured.", last(alex));
        assertFalse(data.isSick());
        // Two apples minus one for the cure leaves 1, which also shows the earlier refused attempt
        // used none.
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
