/*
 * Checks the integrations with MythicMobs and MMOItems enabled, and with ModelEngine and
 * ProtocolLib not present. beforeEnable runs before the plugin starts. It attaches a handler to
 * the ProtocolLib logger, enables the two plugins, registers two MMOItems items under the
 * CONSUMABLE type, and writes a config that refers to them by type key. The first test marks a cow
 * as a GoldenCow and checks that feeding, resource collection and kill drops all resolve through
 * those keys. The second test calls the protocol interact handler directly.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.lumine.mythic.bukkit.MythicBukkit;
import net.Indyuce.mmoitems.MMOItems;
import net.Indyuce.mmoitems.api.Type;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import evnorio.evnorio.api.EvnoRioAPI;
import standin.StandInPlayer;

/** J24 MythicMobs / MMOItems / ModelEngine (absent) and J25 the ProtocolLib fallback (ProtocolLib absent here). */
class IntegrationsTest extends PluginTestBase {
    private static final ItemStack SUPER_MILK = named(Material.MILK_BUCKET, "Super Milk");
    private static final ItemStack GOLDEN_BEEF = named(Material.COOKED_BEEF, "Golden Beef");
    private final List<LogRecord> protocolLogs = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { protocolLogs.add(r); }
        public void flush() { }
        public void close() { }
    };

    @Override
    void beforeEnable() {
        // Attached before the plugin starts so anything it logs under that name during startup is
        // captured; forget removes it after each test so handlers do not pile up on the shared
        // logger.
        Logger.getLogger("EvnoRio.ProtocolLib").addHandler(capture);
        server.enable(new MythicBukkit(), "MythicMobs", "5.6.1");
        MMOItems mmo = server.enable(new MMOItems(), "MMOItems", "6.10");
        Type consumable = mmo.getTypes().register("CONSUMABLE");
        mmo.getItems().register(consumable, "SUPER_MILK", SUPER_MILK);
        mmo.getItems().register(consumable, "GOLDEN_BEEF", GOLDEN_BEEF);
        try {
            dataFolder().mkdirs();
            // bond_sync is off, so Collect pays out at once. The drop chance of 100 makes the
            // GOLDEN_BEEF drop certain.
            Files.writeString(dataFolder().toPath().resolve("config.yml"), String.join("\n",
                    "bond_sync: {enabled: false}",
                    "animals:",
                    "  cow: {resource_items: ['mmoitems:CONSUMABLE:SUPER_MILK']}",
                    "  goldencow: {feed_items: [APPLE]}",
                    "custom_drops:",
                    "  goldencow: {kill_drops: {beef: {type: mmoitems, mmo_type: CONSUMABLE, mmo_id: GOLDEN_BEEF, chance: 100}}}",
                    ""));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @AfterEach
    void forget() {
        Logger.getLogger("EvnoRio.ProtocolLib").removeHandler(capture);
    }

    private static ItemStack named(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void mythicMobsTypeKeyAndMmoItemsInResourcesAndDropsWithoutModelEngine() {
        StandInPlayer p = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        // The config key is the lowercase goldencow, and the hunger check below shows that the key
        // still matches this mob type.
        MythicBukkit.inst().getMobManager().mark(cow, "GoldenCow");
        server.interact(p, cow);
        EvnoRioAPI.setHunger(cow, 4);
        p.getInventory().setItemInMainHand(new ItemStack(Material.APPLE));
        server.interact(p, cow); // APPLE feeds only the MythicMobs type "goldencow"
        // Hunger 4 plus the apple gives 8.
        assertEquals(8, EvnoRioAPI.getHunger(cow));

        // A bond of 60 and 3 resources let Collect pay out, and the 3 resources come out as
        // SUPER_MILK instead of the cow's usual item.
        EvnoRioAPI.setBond(cow.getUniqueId(), 60);
        EvnoRioAPI.setResources(cow.getUniqueId(), 3);
        EvnoRioAPI.setLevel(cow.getUniqueId(), 2);
        server.sneak(p, true);
        server.interact(p, cow);
        server.click(p, 33, false);
        assertTrue(p.getInventory().containsAtLeast(SUPER_MILK, 3), () -> p.getMessages().toString());

        p.closeInventory();
        // A 100-damage hit kills the cow, which makes the certain GOLDEN_BEEF drop appear as an
        // item entity.
        server.hit(p, cow, 100);
        assertTrue(server.world().getEntitiesByClass(Item.class).stream().anyMatch(i -> i.getItemStack().isSimilar(GOLDEN_BEEF)));
        assertFalse(plugin.getCompatibility().isModelEngineEnabled());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void withoutProtocolLibTheFallbackIsSkippedAndItsHandlerOpensTheMenuForASneakingPlayer() {
        // An empty list means nothing was logged under the ProtocolLib logger while the plugin
        // started.
        assertTrue(protocolLogs.isEmpty());
        StandInPlayer p = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        // When the player is not sneaking, the handler leaves the crafting view open; once the
        // player sneaks, the same call opens the care menu.
        plugin.handleProtocolAnimalInteract(p, cow);
        assertEquals("Crafting", p.getOpenInventory().getTitle());
        p.setSneaking(true);
        plugin.handleProtocolAnimalInteract(p, cow);
        assertEquals("Care: Cow", ChatColor.stripColor(p.getOpenInventory().getTitle()));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
