/*
 * Covers feeding stations, which are barrels placed while sneaking that feed nearby animals and
 * are persisted in stations.yml. beforeEnable saves the bundled default config with a per-player
 * limit of 1 before the plugin starts, so the second test can reach that limit. saved re-reads
 * stations.yml on every call, so each assertion sees what is on disk at that moment. The first
 * test takes one station through creation, menu toggles, a paid upgrade, feeding and removal; the
 * second checks ownership and how the limit is counted.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInBlock;
import standin.StandInPlayer;

class FeedingStationTest extends PluginTestBase {

    @Override
    void beforeEnable() {
        // Loads config.yml from the test classpath so every other default stays as shipped and
        // only the station limit changes.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        config.set("feeding_stations.max-stations-per-player", 1);
        try {
            config.save(new File(dataFolder(), "config.yml"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<Map<?, ?>> saved() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "stations.yml")).getMapList("stations");
    }

    /**
     * The player is left sneaking after this returns.
     */
    private StandInBlock sneakPlace(StandInPlayer player, int x) {
        StandInBlock block = server.world().getBlockAt(x, 64, 0);
        server.sneak(player, true);
        server.place(player, block, Material.BARREL);
        return block;
    }

    @Test
    void sneakPlacedBarrelFeedsNearbyAnimalsAndIsRemovedWhenBroken() {
        StandInPlayer alex = server.join("Alex", false);
        StandInBlock barrel = sneakPlace(alex, 3);
        assertEquals("Feeding station created.", last(alex));
        assertEquals(1, saved().size());
        assertEquals("Alex", saved().get(0).get("ownerName"));

        server.use(alex, barrel);
        Inventory gui = alex.getOpenInventory().getTopInventory();
        assertEquals("Feeding Station", ChatColor.stripColor(alex.getOpenInventory().getTitle()));
        assertEquals("Upgrade to level 2", ChatColor.stripColor(gui.getItem(16).getItemMeta().getDisplayName()));
        // Slots 12 and 14 turn the hologram off and the radius display on, and each toggle is
        // written to stations.yml straight away.
        server.click(alex, 12, false);
        server.click(alex, 14, false);
        assertEquals(false, saved().get(0).get("hologram"));
        assertEquals(true, saved().get(0).get("showRadius"));
        // The first upgrade attempt fails with no gold; after 8 ingots are added the second
        // succeeds and uses all 8.
        server.click(alex, 16, false);
        assertEquals("You need 8 Gold Ingot.", last(alex));
        alex.getInventory().addItem(new ItemStack(Material.GOLD_INGOT, 8));
        server.click(alex, 16, false);
        assertEquals("Station upgraded to level 2.", last(alex));
        assertFalse(alex.getInventory().containsAtLeast(new ItemStack(Material.GOLD_INGOT), 1));
        assertEquals(2, saved().get(0).get("level"));
        alex.closeInventory();

        Animals cow = (Animals) server.spawn(EntityType.COW, 6, 64, 0);
        plugin.getOrCreateAnimalData(cow.getUniqueId()).setHunger(3);
        Inventory food = ((Container) barrel.getState()).getInventory();
        food.addItem(new ItemStack(Material.WHEAT, 3));
        // 100 ticks give the station time to feed: the cow, three blocks from the barrel, goes
        // from hunger 3 to 5, and one of the three wheat is used.
        server.tick(100);
        assertEquals(5, plugin.getAnimalData(cow.getUniqueId()).getHunger());
        assertEquals(2, food.getItem(0).getAmount());

        // Breaking the barrel clears the block and removes the entry from stations.yml.
        server.breakBlock(alex, barrel);
        assertEquals("Feeding station removed.", last(alex));
        assertEquals(Material.AIR, barrel.getType());
        assertTrue(saved().isEmpty());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void onlyTheOwnerOpensOrBreaksAStationAndTheLimitCountsLiveStations() {
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer bea = server.join("Bea", false);
        StandInBlock barrel = sneakPlace(alex, 3);

        // Bea sneaks so that her use would open the menu if she owned the station; instead she is
        // refused and her view stays on her own crafting inventory.
        server.sneak(bea, true);
        server.use(bea, barrel);
        assertEquals("This is not your station.", last(bea));
        assertEquals("Crafting", bea.getOpenInventory().getTitle());
        // Her break is refused as well, and the barrel stays in place.
        server.breakBlock(bea, barrel);
        assertEquals("This is not your station.", last(bea));
        assertEquals(Material.BARREL, barrel.getType());

        // The limit of 1 counts Alex's existing station, so the barrel at x 5 is not registered.
        sneakPlace(alex, 5);
        assertEquals("Station limit reached (1/1).", last(alex));
        assertEquals(1, saved().size());

        // A protection plugin that cancels the owner's break keeps the station.
        Listener protection = new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent e) { e.setCancelled(true); }
        };
        // The listener is registered under the plugin and unregistered right after, so the next
        // break goes through.
        server.getPluginManager().registerEvents(protection, plugin);
        server.breakBlock(alex, barrel);
        assertEquals(Material.BARREL, barrel.getType());
        assertEquals(1, saved().size());
        HandlerList.unregisterAll(protection);

        // Once the first station is broken, the live count drops to 0, so the station at x 7 is
        // allowed and becomes the only saved entry.
        server.breakBlock(alex, barrel);
        sneakPlace(alex, 7);
        assertEquals("Feeding station created.", last(alex));
        assertEquals(7, saved().get(0).get("x"));
    }
}
