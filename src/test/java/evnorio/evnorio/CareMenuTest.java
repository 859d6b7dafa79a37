/*
 * Checks the care menu opened by a sneaking right-click on an animal: its size, title and item
 * slots. It then checks that clicks are cancelled, that a border slot stays silent and that the
 * info button sends the animal's stats as chat lines. A second player checks that clicks still
 * work when the configured title puts the animal name first.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CareMenuTest extends PluginTestBase {

    @Test
    void sneakRightClickOpensMenuAndInfoButtonSendsInfoLines() throws Exception {
        StandInPlayer alex = server.join("Alex", false);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        server.sneak(alex, true);
        // The interaction is cancelled so the menu opens instead of any normal use.
        assertTrue(server.interact(alex, cow).isCancelled());

        Inventory menu = alex.getOpenInventory().getTopInventory();
        assertEquals(54, menu.getSize());
        assertEquals("Care: Cow", ChatColor.stripColor(alex.getOpenInventory().getTitle()));
        assertEquals(Material.BOOK, menu.getItem(13).getType());
        assertEquals("Info", ChatColor.stripColor(menu.getItem(13).getItemMeta().getDisplayName()));
        assertEquals(Material.WHEAT, menu.getItem(29).getType());
        assertEquals(Material.CHEST, menu.getItem(33).getType());

        alex.getMessages().clear();
        // Slot 1 is part of the border: the click is cancelled and nothing is sent.
        assertTrue(server.click(alex, 1, false).isCancelled()); // border pane: cancelled, no answer
        assertTrue(alex.getMessages().isEmpty(), () -> alex.getMessages().toString());

        assertTrue(server.click(alex, 13, false).isCancelled());
        List<String> lines = alex.getMessages().stream().map(ChatColor::stripColor).toList();
        // A freshly touched cow is at level 1 with full hunger 10 of 10 and zero bond, resources
        // and feedings.
        assertEquals(List.of("--- Cow ---", "Level: 1/10", "Hunger: 10/10", "Bond: 0%", "Resources: 0", "Feedings: 0"), lines);

        // A title with the name in front still routes the clicks.
        configure("gui.titles.large", "&6&l{animal_name} Sanctuary");
        StandInPlayer bea = server.join("Bea", false);
        Entity sheep = server.spawn(EntityType.SHEEP, 4, 64, 0);
        server.sneak(bea, true);
        server.interact(bea, sheep);
        assertEquals("Sheep Sanctuary", ChatColor.stripColor(bea.getOpenInventory().getTitle()));
        assertTrue(server.click(bea, 13, false).isCancelled());
        assertEquals("Feedings: 0", last(bea));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
