/*
 * Runs the timed care tasks with every interval set to 20 ticks, so one 20-tick step runs each
 * task once. The first test follows a cow through hunger, thirst, resource output and bond loss.
 * It then checks that cancelling update events freezes hunger but not thirst, and finally lets the
 * cow starve to death. The second test checks the periodic care alert sent to a nearby owner.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import evnorio.evnorio.api.event.EvnoRioUpdateEvent;
import standin.StandInPlayer;

class CareOverTimeTest extends PluginTestBase {
    /**
     * Read by the listener registered mid-test, so switching it turns hunger updates on and off
     * without unregistering.
     */
    private boolean holdHunger;

    @Override
    void beforeEnable() {
        // Starts from the bundled config and saves the changed copy before enable, so the plugin
        // loads these intervals.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        config.set("hunger-decrease-interval", 20);
        config.set("water_system.decrease_interval", 20);
        config.set("resource_production.production_check_interval", 20);
        // A production chance of 1.0 at level 1 makes resource output certain on each check.
        config.set("animals.cow.production_chances.level_1", 1.0);
        config.set("bond.enable-decay", true);
        config.set("bond.decay-interval", 20);
        // Disease is turned off so no sickness changes the numbers below.
        config.set("disease_system.enabled", false);
        config.set("quality_of_life.care_alerts.interval_ticks", 20);
        try {
            config.save(new File(dataFolder(), "config.yml"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void ticksLowerHungerAndThirstProduceResourcesAndStarvationRemovesTheAnimal() {
        StandInPlayer alex = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        server.interact(alex, cow); // the first touch starts the care of the animal
        AnimalData data = plugin.getAnimalData(cow.getUniqueId());
        data.setLevel(2);
        data.setHunger(3);
        data.setThirst(10);
        data.setBondLevel(60);

        // One run of each task: hunger goes from 3 to 2, thirst from 10 to 9 and one resource is
        // made. The bond drops from 60 to 57, with 2 lost for starving and 1 to decay.
        server.tick(20);
        assertEquals(2, data.getHunger());
        assertEquals(9, data.getThirst());
        assertEquals(1, data.getResourceCount());
        assertEquals(57, data.getBondLevel()); // 2 lost for starving, 1 to decay
        // The name bar shows 2 filled bars of 10, matching hunger 2.
        assertEquals("Cow [Lvl 2] [||........]", ChatColor.stripColor(cow.getCustomName()));

        holdHunger = true;
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onUpdate(EvnoRioUpdateEvent event) {
                event.setCancelled(holdHunger);
            }
        }, plugin);
        // With update events cancelled, hunger stays at 2 while thirst still drops from 9 to 8.
        server.tick(20);
        assertEquals(2, data.getHunger());
        assertEquals(8, data.getThirst());

        holdHunger = false;
        // Hunger now falls again, and after 40 more ticks the cow is removed, its data is dropped
        // and its owner is told it died.
        server.tick(40);
        assertFalse(cow.isValid());
        assertNull(plugin.getAnimalData(cow.getUniqueId()));
        assertTrue(ChatColor.stripColor(String.join("\n", alex.getMessages())).endsWith("Cow has died."), alex.getMessages()::toString);
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void careAlertsTellTheOwnerOfStarvingAnimalsNearby() {
        StandInPlayer alex = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        plugin.getOrCreateAnimalData(cow.getUniqueId()).setHunger(0);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT));
        // Only the feeding sets Alex as owner; the hunger is then put at 2 so the cow counts as
        // starving in the alert.
        server.interact(alex, cow); // feeding makes Alex the owner
        plugin.getAnimalData(cow.getUniqueId()).setHunger(2);
        server.tick(20);
        // The alert counts 0 hungry and 1 starving out of the one animal within 28 blocks.
        assertTrue(alex.getMessages().stream().map(ChatColor::stripColor)
                .anyMatch("0 hungry and 1 starving of 1 animals within 28 blocks."::equals), alex.getMessages()::toString);
    }
}
