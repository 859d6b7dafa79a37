/*
 * Opens a cow's menu by sneaking and interacting, then clicks the upgrade button in slot 31 three
 * times. Without golden carrots it refuses. With four carrots it takes three and raises the cow
 * from level 1 to 2. At level 10 it refuses because the cow is already at max level.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class UpgradeTest extends PluginTestBase {

    @Test
    void upgradeButtonTakesTheCostAndRaisesTheLevel() {
        StandInPlayer alex = server.join("Alex", false);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        server.sneak(alex, true);
        server.interact(alex, cow);
        AnimalData data = plugin.getAnimalData(cow.getUniqueId());
        data.setFeedCount(3);

        server.click(alex, 31, false);
        assertTrue(alex.getMessages().stream().map(ChatColor::stripColor).anyMatch("You need 3 golden carrot."::equals));
        assertEquals(1, data.getLevel());

        alex.getInventory().addItem(new ItemStack(Material.GOLDEN_CARROT, 4));
        alex.getMessages().clear();
        // The click event comes back cancelled, so the clicked menu item is not moved into the
        // player's inventory.
        assertTrue(server.click(alex, 31, false).isCancelled());
        assertEquals(List.of("Cow upgraded to level 2!", "Level: 1 -> 2", "Max hunger: 10 -> 12", "Bond: 0% -> 10%"),
                alex.getMessages().stream().map(ChatColor::stripColor).toList());
        assertEquals(2, data.getLevel());
        assertEquals(12, data.getMaxHunger());
        assertEquals(10, data.getBondLevel());
        assertEquals(0, data.getFeedCount());
        // Four carrots were added and three were taken, so exactly one remains, and this pair of
        // checks pins that down.
        assertTrue(alex.getInventory().containsAtLeast(new ItemStack(Material.GOLDEN_CARROT), 1));
        assertFalse(alex.getInventory().containsAtLeast(new ItemStack(Material.GOLDEN_CARROT), 2));

        data.setLevel(10);
        // Enough carrots are supplied so that only the level can cause the refusal.
        alex.getInventory().addItem(new ItemStack(Material.GOLDEN_CARROT, 3));
        server.click(alex, 31, false);
        assertTrue(alex.getMessages().stream().map(ChatColor::stripColor).anyMatch("Cow is already at max level."::equals));
        assertEquals(10, data.getLevel());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
