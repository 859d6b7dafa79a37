/*
 * Tests both ways a cared-for animal is killed through the plugin: the menu's kill button with a
 * confirmation screen, and a lethal hit. Each test checks that the entity is gone, that the plugin
 * has forgotten its data and that items dropped. The menu test also restarts the plugin to prove
 * that the database row was deleted.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class KillTest extends PluginTestBase {

    @Test
    void killFromMenuAfterConfirmationDropsAndForgetsTheAnimal() throws Exception {
        StandInPlayer alex = server.join("Alex", true);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        UUID id = cow.getUniqueId();
        plugin.getOrCreateAnimalData(id).setLevel(2);
        // Saved first so a database row exists, which lets the test check after restart that the
        // row was deleted.
        plugin.saveAnimalData(id);
        server.sneak(alex, true);
        server.interact(alex, cow);

        server.click(alex, 40, false); // kill_action
        assertEquals("Kill this animal?", ChatColor.stripColor(alex.getOpenInventory().getTitle()));
        // Opening the confirmation screen does not kill the cow yet.
        assertTrue(cow.isValid());
        server.click(alex, 11, false); // confirm

        assertEquals("The animal was killed.", ChatColor.stripColor(alex.getMessages().get(alex.getMessages().size() - 1)));
        assertFalse(cow.isValid());
        assertNull(plugin.getAnimalData(id));
        // Drop names are sorted so the comparison does not depend on the order the items spawned
        // in.
        assertEquals("[BEEF, LEATHER]", server.world().getEntitiesByClass(Item.class).stream()
                .map(i -> i.getItemStack().getType()).map(Material::name).sorted().collect(Collectors.toList()).toString());

        restart(); // the stored row is gone too
        assertNull(plugin.getAnimalData(id));
        assertNull(plugin.getDatabaseManager().loadAnimalData(id));
    }

    @Test
    void lethalHitOnACaredForAnimalKillsItThroughThePlugin() {
        StandInPlayer alex = server.join("Alex", true);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        server.interact(alex, cow); // now cared for
        plugin.getAnimalData(cow.getUniqueId()).setLevel(2);

        // The hit event comes back cancelled while the cow still dies, and the plugin's kill
        // message arrives with its raw colour prefix.
        assertTrue(server.hit(alex, cow, 100).isCancelled());
        assertTrue(alex.getMessages().contains("§7The animal was killed."));
        assertFalse(cow.isValid());
        assertNull(plugin.getAnimalData(cow.getUniqueId()));
        assertFalse(server.world().getEntitiesByClass(Item.class).isEmpty());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
