/*
 * Walks through a cow's second care page. A sneaking player interacts with a cow, slot 49 switches
 * to page 2, and each button there is clicked in turn. Each click's chat reply and its effect on
 * the cow's data are checked.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class SecondPageTest extends PluginTestBase {

    @Test
    void secondPageShowsCareAndAnswersItsButtons() {
        StandInPlayer alex = server.join("Alex", true);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        // The interaction is made while sneaking, and the clicks below then land in the menu it
        // opens.
        server.sneak(alex, true);
        server.interact(alex, cow);

        server.click(alex, 49, false); // page2_action
        assertEquals("Care: Cow [Page 2]", ChatColor.stripColor(alex.getOpenInventory().getTitle()));
        Inventory page = alex.getOpenInventory().getTopInventory();
        assertEquals("Stable", name(page, 22)); // care_status
        assertEquals("Comfort", name(page, 24));
        assertEquals("Herd pulse", name(page, 25));

        server.click(alex, 22, false);
        assertEquals("Cow: Stable, favourite food: wheat", last(alex));
        server.click(alex, 21, false); // animal_home
        // This reply keeps its red colour code and may be anywhere in the message list, not only
        // last.
        assertTrue(alex.getMessages().contains("§cAnimal homes are a premium feature."));
        server.click(alex, 4, false); // genetics_button
        assertEquals("Genetics is a premium feature.", last(alex));
        server.click(alex, 24, false); // comfort_button
        assertEquals("Cow feels better: +2 bond, +0 hunger", last(alex));
        // The comfort reply reports +2 and the bond reads 2 afterwards, so the cow's bond started
        // at 0.
        assertEquals(2, plugin.getAnimalData(cow.getUniqueId()).getBondLevel());
        server.click(alex, 25, false); // herd_button
        assertEquals("The herd needs 3 animals (0 ready).", last(alex));
        server.click(alex, 23, false); // mini_tasks_button
        assertTrue(alex.getOpenInventory().getTitle().contains("Mini Tasks"));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    /**
     * If the slot is empty, getItem gives null, so the test fails with a NullPointerException
     * instead of an assertion message.
     */
    private static String name(Inventory inventory, int slot) {
        return ChatColor.stripColor(inventory.getItem(slot).getItemMeta().getDisplayName());
    }
}
