/*
 * Tests configurable rules: bond limits per player and per type, the level and tool needed to
 * kill, and the checks on a new name. Each test sets config through configure, which restarts the
 * plugin. The helpers hungry, feed and feedCounts spawn animals at hunger 0, feed them from a
 * stack of 8 and read back the feed counts. rename opens the care menu and types a name in chat.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RulesTest extends PluginTestBase {

    @Test
    void bondLimitsPerPlayerAndPerTypeStopFeedingUntilAnAnimalIsGone() throws IOException {
        // The limits allow two animals per player in all and one cow.
        configure("bond.max-animals-per-player", 2, "bond.max_animals_per_type.cow", 1);
        StandInPlayer alex = server.join("Alex", false);
        Entity cow1 = hungry(EntityType.COW);
        Entity cow2 = hungry(EntityType.COW);
        Entity pig1 = hungry(EntityType.PIG);
        Entity pig2 = hungry(EntityType.PIG);

        feed(alex, cow1, Material.WHEAT);
        // cow2 is refused by the per-type cap of 1 COW.
        assertEquals("You reached your limit of 1 COW.", feed(alex, cow2, Material.WHEAT));
        feed(alex, pig1, Material.CARROT);
        // pig2 is only the second pig, but it is refused by the total of 2, since the player
        // already holds cow1 and pig1.
        assertEquals("You reached your limit of 2 PIG.", feed(alex, pig2, Material.CARROT), "two animals in all");
        // A refused feed leaves the feed count at 0.
        assertEquals(List.of(1, 0, 1, 0), feedCounts(cow1, cow2, pig1, pig2));

        cow1.remove();
        feed(alex, cow2, Material.WHEAT);
        // Once cow1 is removed, cow2 fits under both caps.
        assertEquals(1, feedCounts(cow2).get(0), "a gone animal frees its place");
    }

    @Test
    void killNeedsTheLevelFromTheMenuAndTheToolForAHit() throws IOException {
        configure("kill.required-level", 3, "kill.required-item", "IRON_SWORD");
        StandInPlayer alex = server.join("Alex", true);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        server.sneak(alex, true);
        server.interact(alex, cow);
        // The level is set after the menu opens, so the kill button checks it at click time; 2 is
        // below the required 3.
        plugin.getAnimalData(cow.getUniqueId()).setLevel(2);
        server.click(alex, 40, false); // kill_action
        assertEquals("The animal must be level 3.", last(alex));
        // The title still holds Care, so no confirmation menu opened.
        assertTrue(alex.getOpenInventory().getTitle().contains("Care"), "no confirmation menu");

        plugin.getAnimalData(cow.getUniqueId()).setLevel(3);
        server.sneak(alex, false);
        // Without sneaking, a 100-damage hit counts as a kill attempt, and the empty hand is not
        // the iron sword.
        server.hit(alex, cow, 100);
        assertEquals("You need the right tool to kill it.", last(alex));

        Entity other = server.spawn(EntityType.COW, 3, 64, 0);
        server.interact(alex, other);
        plugin.getAnimalData(other.getUniqueId()).setLevel(3);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        server.hit(alex, other, 100);
        assertEquals("The animal was killed.", last(alex));
        assertFalse(other.isValid());
    }

    @Test
    void renameRules() throws InterruptedException {
        StandInPlayer alex = server.join("Alex", true);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        server.sneak(alex, true);

        // 21 characters are refused here, while 20 are accepted below, so the limit is 20.
        assertEquals("That name is too long.", rename(alex, cow, "A".repeat(21)));
        assertEquals("The name cannot be empty.", rename(alex, cow, "   "));
        // A name carrying an & colour code is refused.
        assertEquals("That name is not allowed.", rename(alex, cow, "&cBob"));
        assertEquals("Rename cancelled.", rename(alex, cow, "cancel"));
        assertNull(plugin.getAnimalData(cow.getUniqueId()).getCustomName());
        // After a rejected name, chat is no longer captured and goes to public chat.
        assertFalse(server.chat(alex, "hello").isCancelled(), "a rejected name ends the renaming");

        // Cyrillic letters, a hyphen and a digit are all accepted.
        assertEquals("Renamed to Жучка-2.", rename(alex, cow, "Жучка-2"));
        assertEquals("Renamed to " + "A".repeat(20) + ".", rename(alex, cow, "A".repeat(20)));

        Thread.sleep(60);
        server.interact(alex, cow);
        server.click(alex, 11, false);
        // With no chat for 600 ticks, the pending rename is cancelled.
        server.tick(600);
        assertEquals("Rename cancelled.", last(alex), "renaming times out");
        assertFalse(server.chat(alex, "Late").isCancelled());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    private String rename(StandInPlayer player, Entity animal, String text) throws InterruptedException {
        // Every rename waits 60 ms of real time before it reopens the menu.
        Thread.sleep(60);
        server.interact(player, animal);
        server.click(player, 11, false); // name_display
        assertTrue(server.chat(player, text).isCancelled());
        server.tick(1);
        return last(player);
    }

    private Entity hungry(EntityType type) {
        Entity animal = server.spawn(type, 2, 64, 0);
        // Hunger 0 makes the feed count, so the later feed is refused only by a limit.
        plugin.getOrCreateAnimalData(animal.getUniqueId()).setHunger(0);
        return animal;
    }

    private String feed(StandInPlayer player, Entity animal, Material food) {
        // A fresh stack of 8 in each call means one feed never runs out of food for the next.
        player.getInventory().setItemInMainHand(new ItemStack(food, 8));
        server.interact(player, animal);
        return last(player);
    }

    private List<Integer> feedCounts(Entity... animals) {
        return Arrays.stream(animals).map(a -> plugin.getAnimalData(a.getUniqueId()).getFeedCount()).toList();
    }
}
