package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import standin.StandInPlayer;

/**
 * J27 behind the premium gate. In this build the second page refuses to open the home GUI and /animalhome
 * refuses every sub-command, so the test opens the home GUI with openHomeGUI (the call below that check)
 * and drives it by clicks; storage is driven by restart, reload and the manager's own load.
 */
class AnimalHomeTest extends PluginTestBase {

    private static String strip(String s) {
        return ChatColor.stripColor(s);
    }

    @Test
    void homeIsSetShownStoredAndRemoved() throws Exception {
        StandInPlayer alex = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        UUID cowId = cow.getUniqueId();
        // A sneaking right-click gives the cow its data, so the placeholders below have something
        // to read.
        server.sneak(alex, true);
        server.interact(alex, cow);
        AnimalHomeManager homes = plugin.getAnimalHomeManager();
        AnimalData data = plugin.getAnimalData(cowId);
        // Before any home is set, the status reads "Not set" and the radius 0.
        assertEquals("Not set 0", strip(plugin.processEnhancedPlaceholders("{status} {radius}", cow, data)));

        homes.openHomeGUI(alex, cow);
        server.click(alex, 13, false); // set_home, left click: home at the animal, default radius
        List<String> m = alex.getMessages();
        assertEquals("Home of Cow set: circle radius 8.", strip(m.get(m.size() - 1)));
        AnimalHomeManager.HomeData home = homes.getHomeData(cowId);
        assertEquals(8, home.getRadius());
        // The home centre is the cow's own spawn X.
        assertEquals(2.0, home.getCenter().getX());
        assertEquals("Set 8", strip(plugin.processEnhancedPlaceholders("{status} {radius}", cow, data)));
        // A stray animal goes back into a roofed pen, not onto its roof (the boundary task's return spot).
        server.world().getBlockAt(2, 68, 0).setType(Material.STONE);
        // findSafeReturn is private, so it is reached by reflection. Y 64 is the floor under the
        // stone roof at 68, not the top of the roof.
        Method findSafeReturn = AnimalHomeManager.class.getDeclaredMethod("findSafeReturn", AnimalHomeManager.HomeData.class);
        findSafeReturn.setAccessible(true);
        assertEquals(64.0, ((Location) findSafeReturn.invoke(homes, home)).getY());
        server.tick(1); // the home GUI is reopened with the new status
        assertEquals("Home: Set", strip(alex.getOpenInventory().getTopInventory().getItem(11).getItemMeta().getDisplayName()));
        assertEquals("Radius: 8", strip(alex.getOpenInventory().getTopInventory().getItem(11).getItemMeta().getLore().get(0)));

        restart(); // the shutdown stores the animal, then its home
        homes = plugin.getAnimalHomeManager();
        assertEquals(8, homes.getHomeData(cowId).getRadius());
        assertEquals("world", homes.getHomeData(cowId).getCenter().getWorld().getName());

        // An animal save rewrites its row without clearing the home columns.
        assertTrue(plugin.getDatabaseManager().saveAnimalData(cowId, plugin.getOrCreateAnimalData(cowId), -1));
        // Reloading from storage shows that the home columns survived the row rewrite.
        homes.loadAllHomeData();
        assertNotNull(homes.getHomeData(cowId));

        assertTrue(server.dispatch(server.getConsoleSender(), "evnorio reload"));
        // The manager is fetched again because a reload may replace it; the home must still be
        // there.
        assertNotNull(plugin.getAnimalHomeManager().getHomeData(cowId));

        homes.removeHome(cowId);
        // Reloading shows that removeHome also deleted the stored home.
        homes.loadAllHomeData();
        assertNull(homes.getHomeData(cowId));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    /** On MySQL every home load, save and delete must hand its pooled connection back (a pool of 2 here). */
    @Test
    @EnabledIfEnvironmentVariable(named = "EVNORIO_MYSQL_HOST", matches = ".+")
    void homesOnMySqlGiveTheirConnectionsBack() throws Exception {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Written before restart so the new storage settings take effect on enable.
        config.set("storage.type", "mysql");
        for (String key : new String[] {"host", "port", "database", "user", "password"}) {
            String value = System.getenv("EVNORIO_MYSQL_" + key.toUpperCase());
            // The key "user" is stored as "username", and port must be an int.
            config.set("storage.mysql." + (key.equals("user") ? "username" : key), key.equals("port") ? Integer.parseInt(value) : value);
        }
        // With a pool of 2 and a 1-second timeout, a connection that is never handed back makes a
        // later call fail quickly.
        config.set("storage.mysql.connectionTimeout", 1);
        config.set("storage.pool.maxConnections", 2);
        config.save(file);
        restart();

        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        AnimalHomeManager homes = plugin.getAnimalHomeManager();
        plugin.getDatabaseManager().saveAnimalData(cow.getUniqueId(), plugin.getOrCreateAnimalData(cow.getUniqueId()), -1);
        // Four rounds of assign and remove are 8 operations, more than the pool holds, so any leak
        // starves the final load.
        for (int radius = 3; radius <= 6; radius++) {
            homes.assignHome(cow, cow.getLocation(), radius);
            homes.removeHome(cow.getUniqueId());
        }
        homes.assignHome(cow, cow.getLocation(), 7);
        homes.loadAllHomeData();
        assertEquals(7, homes.getHomeData(cow.getUniqueId()).getRadius());
    }
}
