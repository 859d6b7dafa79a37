/*
 * Renames a cow through its care menu. A sneaking right-click opens the menu, slot 11 starts a
 * rename that is read from chat, and slot 15 opens a colour picker in which a slot click sets the
 * name colour.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RenameTest extends PluginTestBase {

    @Test
    void renameFromChatThenColourFromPicker() throws InterruptedException {
        StandInPlayer alex = server.join("Alex", true);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        server.sneak(alex, true);
        server.interact(alex, cow);

        server.click(alex, 11, false); // name_display
        assertTrue(last(alex).contains("Type the new name"));
        // The chat event is cancelled so the typed name is not broadcast. The reply and the stored
        // name are checked only after one tick has run.
        assertTrue(server.chat(alex, "Bessie").isCancelled(), "the name does not go to public chat");
        server.tick(1);
        assertEquals("Renamed to Bessie.", last(alex));
        AnimalData data = plugin.getAnimalData(cow.getUniqueId());
        assertEquals("Bessie", data.getCustomName());

        // Each pass reopens the menu, because the colour click leaves the picker; slot 10 comes
        // first and slot 15 second.
        for (int slot : new int[] {10, 15}) { // red, then blue
            Thread.sleep(60);
            server.interact(alex, cow);
            assertTrue(alex.getOpenInventory().getTitle().contains("Bessie"));
            server.click(alex, 15, false); // name_color
            assertEquals("Name colour", ChatColor.stripColor(alex.getOpenInventory().getTitle()));
            server.click(alex, slot, false);
        }
        // Colouring twice stores only the last colour code in front of the plain name, so the
        // first colour is replaced instead of stacked.
        assertEquals("&9Bessie", data.getCustomName(), "only the newest colour is kept");
        assertEquals("Name is now Bessie", ChatColor.stripColor(last(alex)));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
